/*
 * Dispatches one decoded peer event by its type. State is read once at the start, and each branch
 * writes at most one new AppState built from that snapshot with copy. Store changes (chat ids,
 * handshake, addresses, groups) happen before that write, and the fresh lists are read back into
 * it. The local helpers share the snapshot, the sender id and the account key. Network replies run
 * as coroutines on coroutineScope, so the function returns without waiting for them, and audio or
 * message bytes that are dropped are zeroed first.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeResult
import app.dratania.ContactHandshakeStore
import app.dratania.GroupStore
import app.dratania.SecureCoreBridge
import app.dratania.TransientMessage
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies one decoded [event] from [senderContactId] to state, changing the stores as the
 * matching local handlers of AppRootContent do. Replies (read receipts, the contact accept) are
 * launched on [coroutineScope]; without an account key they are skipped.
 */
internal fun applyIncomingEvent(
    secureCore: SecureCoreBridge,
    coroutineScope: CoroutineScope,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    contactHandshakeStore: ContactHandshakeStore,
    chatStore: ChatStore,
    groupStore: GroupStore,
    pushToTalkAudio: PushToTalkAudio,
    stateHolder: MutableState<AppState>,
    senderContactId: String,
    event: IncomingEvent,
) {
    // Every write below starts from this one snapshot, so a branch that wrote twice would lose its
    // first write.
    val state = stateHolder.value
    val strings = appStrings(state.languageCode)
    val peerId = senderContactId
    // Null when no account key exists; replies are then skipped, but state still changes.
    val secretKey = secureCore.currentSecretKeyB64()

    // Text and photos go to the sender's open chat with a read receipt; otherwise they wait in
    // pendingMessages, which onPeerSelected shows and receipts later.
    fun receive(message: TransientMessage, sendReceipt: suspend (String) -> Unit) {
        // Example: a text from peer A while A's chat is open is appended to the visible list; with
        // another chat open, it is stored under pendingMessages[A].
        if (state.selectedChatId == peerId) {
            stateHolder.value = state.copy(transientMessages = state.transientMessages + message)
            // A receipt needs both a message id and the key; sendReceipt is the calling branch's
            // own sender, and it is given the key.
            if (message.id != null && secretKey != null) coroutineScope.launch { sendReceipt(secretKey) }
        } else {
            // + binds tighter than to, so the pair is peerId to (old list + message); orEmpty
            // starts the list for a first message.
            stateHolder.value = state.copy(pendingMessages = state.pendingMessages + (peerId to state.pendingMessages[peerId].orEmpty() + message))
        }
    }

    // Group messages are colored by the sender's place in the group (or in the stored invite,
    // before joining); addGroupTransientMessage picks the open group or pendingMessages.
    fun receiveGroup(groupId: String, messageId: String, text: String, photoJpeg: ByteArray?, senderOnionId: String?) {
        // The sender's onion id is stored under its contact id before the message is added.
        senderOnionId?.let { contactAddressStore.writeOnionId(peerId, it) }
        // For a group neither joined nor invited to, memberIds is empty and the message gets no
        // sender color.
        val memberIds = state.groupChats.firstOrNull { it.id == groupId }?.memberIds
            ?: state.pendingGroupInvites.firstOrNull { it.groupId == groupId }?.memberIds.orEmpty()
        // No read receipt is sent for group messages.
        stateHolder.value = addGroupTransientMessage(state = state, groupId = groupId, memberIds = memberIds, senderId = peerId, text = text, outgoing = false, messageId = messageId, photoJpeg = photoJpeg)
    }

    // A matched handshake completes the contact and opens its chat.
    fun openMatchedChat(status: String) {
        // completePeer runs before the pending ids are read, so the peer leaves both request lists
        // in the same write.
        contactHandshakeStore.completePeer(peerId)
        // The chat is selected and any open group is deselected in the same write.
        stateHolder.value = state.copy(
            chatIds = chatStore.addChatId(peerId),
            outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
            incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
            selectedChatId = peerId,
            selectedGroupId = null,
            status = status,
        )
    }

    // Either end marker closes the call it names. A marker for another session is only
    // remembered, so its late invite is ignored.
    fun endCall(callSessionId: String) {
        // Example: with active session s1, a hangup for s2 only records s2 through
        // endedCallSessionIdsWith, and a CallInvite for s2 that arrives afterwards fails the check
        // in that branch.
        if (callSessionId != state.activeCallSessionId && callSessionId != state.outgoingCallSessionId && callSessionId != state.incomingCallSessionId) {
            stateHolder.value = state.copy(endedCallSessionIds = endedCallSessionIdsWith(state, callSessionId))
            return
        }
        // Recording is stopped and its returned samples are zeroed, so no captured audio is kept.
        pushToTalkAudio.stopRecording().fill(0)
        // All three call roles are cleared at once, whichever one matched.
        stateHolder.value = state.copy(
            status = strings.ui("Канал связи закрыт."),
            activeCallPeerId = null,
            outgoingCallPeerId = null,
            incomingCallPeerId = null,
            activeCallSessionId = null,
            outgoingCallSessionId = null,
            incomingCallSessionId = null,
            endedCallSessionIds = endedCallSessionIdsWith(state, callSessionId),
            callPeerLastSeenAtMillis = null,
            isRecordingVoice = false,
            voiceRecordingStartedAtMillis = null,
        )
    }

    when (event) {
        is IncomingEvent.Text -> receive(TransientMessage(id = event.messageId, text = event.text, outgoing = false)) { key ->
            event.messageId?.let { sendMessageReadReceipt(secureCore, directOnionTransport, contactAddressStore, key, IncomingTextMessage(peerId, event.text), it) }
        }
        is IncomingEvent.Photo -> receive(TransientMessage(id = event.messageId, text = strings.ui("Фото"), outgoing = false, photoJpeg = event.bytes)) { key ->
            sendPhotoReadReceipt(secureCore, directOnionTransport, contactAddressStore, key, IncomingTextMessage(peerId, strings.ui("Фото")), event)
        }
        // No read or saved labels exist, so both receipts mark the message delivered.
        is IncomingEvent.ReadReceipt ->
            stateHolder.value = updateMessageDeliveryStatus(state = state, messageId = event.messageId, status = strings.ui("Доставлено"))
        is IncomingEvent.PhotoSavedReceipt ->
            stateHolder.value = updateMessageDeliveryStatus(state = state, messageId = event.messageId, status = strings.ui("Доставлено"))
        // Clearing wipes the visible list only when this peer's chat is open. The peer's pending
        // messages go either way, while the chat id, the contact and any call stay.
        IncomingEvent.ClearChat -> {
            val open = state.selectedChatId == peerId
            if (open) wipeMessages(state.transientMessages)
            wipeMessages(state.pendingMessages[peerId].orEmpty())
            stateHolder.value = state.copy(
                transientMessages = if (open) emptyList() else state.transientMessages,
                pendingMessages = state.pendingMessages - peerId,
                status = strings.ui("Собеседник очистил переписку."),
            )
        }
        // The peer deleted the chat: the same removal as onDeleteChatOrGroup, without a notice
        // back.
        IncomingEvent.DeleteChat -> {
            // The peer's call session, if any, is taken before the reset, so it can be added to
            // endedCallSessionIds and a late invite for it is ignored.
            val open = state.selectedChatId == peerId
            val callSessionId = currentCallSessionIdForPeer(state, peerId)
            if (open) wipeMessages(state.transientMessages)
            wipeMessages(state.pendingMessages[peerId].orEmpty())
            // The stores change before the write: the chat id is removed and the handshake and
            // address are forgotten. The pending ids are then read back, so the peer is gone from
            // both request lists.
            val chatIds = chatStore.removeChatId(peerId)
            contactHandshakeStore.forgetPeer(peerId)
            contactAddressStore.remove(peerId)
            // Each call role is cleared only when its peer field names this peer, so a call with
            // another peer is kept.
            stateHolder.value = state.copy(
                chatIds = chatIds,
                outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                transientMessages = if (open) emptyList() else state.transientMessages,
                pendingMessages = state.pendingMessages - peerId,
                isNetworkBusy = if (open) false else state.isNetworkBusy,
                selectedChatId = if (open) null else state.selectedChatId,
                status = strings.ui("Чат удален. Этот ID можно добавить заново взаимной заявкой."),
                activeCallPeerId = if (state.activeCallPeerId == peerId) null else state.activeCallPeerId,
                outgoingCallPeerId = if (state.outgoingCallPeerId == peerId) null else state.outgoingCallPeerId,
                incomingCallPeerId = if (state.incomingCallPeerId == peerId) null else state.incomingCallPeerId,
                activeCallSessionId = if (state.activeCallPeerId == peerId) null else state.activeCallSessionId,
                outgoingCallSessionId = if (state.outgoingCallPeerId == peerId) null else state.outgoingCallSessionId,
                incomingCallSessionId = if (state.incomingCallPeerId == peerId) null else state.incomingCallSessionId,
                callPeerLastSeenAtMillis = if (state.activeCallPeerId == peerId || state.outgoingCallPeerId == peerId || state.incomingCallPeerId == peerId) null else state.callPeerLastSeenAtMillis,
                endedCallSessionIds = endedCallSessionIdsWith(state, callSessionId),
            )
        }
        // Only the status changes; the chat and its messages stay.
        IncomingEvent.ChatLeft -> stateHolder.value = state.copy(status = strings.ui("Собеседник покинул чат."))
        is IncomingEvent.CallInvite -> if (event.callSessionId !in state.endedCallSessionIds && event.callSessionId != state.activeCallSessionId) {
            // An invite for an ended or already active session is dropped; otherwise it replaces
            // any earlier incoming call fields.
            stateHolder.value = state.copy(
                status = strings.ui("Входящий вызов."),
                incomingCallPeerId = peerId,
                incomingCallSessionId = event.callSessionId,
            )
            pushToTalkAudio.playIncomingCallTone()
        }
        // The accept of our own outgoing call opens the channel; AppRoot starts the audio route.
        is IncomingEvent.CallAccept -> if (event.callSessionId == state.outgoingCallSessionId && peerId == state.outgoingCallPeerId) {
            // Only a matching session and peer move the call from outgoing to active; the
            // last-seen time starts now and any recording state is reset.
            stateHolder.value = state.copy(
                status = strings.ui("Канал связи открыт."),
                activeCallPeerId = peerId,
                outgoingCallPeerId = null,
                activeCallSessionId = event.callSessionId,
                outgoingCallSessionId = null,
                callPeerLastSeenAtMillis = System.currentTimeMillis(),
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
        }
        is IncomingEvent.CallActive -> if (event.callSessionId == state.activeCallSessionId) {
            // A keep-alive for the active session only refreshes the last-seen time.
            stateHolder.value = state.copy(callPeerLastSeenAtMillis = System.currentTimeMillis())
        }
        is IncomingEvent.CallHangup -> endCall(event.callSessionId)
        is IncomingEvent.PeerLeft -> endCall(event.callSessionId)
        // Voice of any other session is dropped and its bytes wiped.
        is IncomingEvent.Voice -> if (event.callSessionId == state.activeCallSessionId) {
            // Playback uses the stored speaker volume, and each voice packet of the active session
            // also counts as the peer being seen.
            pushToTalkAudio.playPcm16(event.bytes, state.speakerVolume)
            stateHolder.value = state.copy(callPeerLastSeenAtMillis = System.currentTimeMillis())
        } else {
            event.bytes.fill(0)
        }
        // A request that meets our own pending request completes the contact at once and sends
        // the accept, as onAddContact's Matched branch does.
        is IncomingEvent.ContactRequest -> {
            // The onion id is stored before the handshake, so it is in the store before any reply
            // is launched.
            event.onionId?.let { contactAddressStore.writeOnionId(peerId, it) }
            // Pending records an incoming request, Matched means our own request was already
            // waiting, and Rejected carries a reason that is shown as the status.
            when (val result = contactHandshakeStore.receiveRemoteRequest(peerId)) {
                is ContactHandshakeResult.Pending -> stateHolder.value = state.copy(
                    outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                    incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                    status = strings.ui("Новая заявка в контакты."),
                )
                is ContactHandshakeResult.Matched -> {
                    // The chat opens before the accept is sent; the send runs later on
                    // coroutineScope.
                    openMatchedChat(strings.ui("Встречная заявка совпала. Чат открыт, доставляем подтверждение через Tor..."))
                    if (secretKey != null) {
                        // Without an account key, the contact is matched locally and no accept is
                        // sent.
                        coroutineScope.launch { sendContactAcceptWithPending(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = peerId, strings = strings, contactHandshakeStore = contactHandshakeStore, state = stateHolder) }
                    }
                }
                is ContactHandshakeResult.Rejected -> stateHolder.value = state.copy(status = strings.ui(result.reason))
            }
        }
        is IncomingEvent.ContactAccept -> {
            // An accept also refreshes the peer's stored onion id when it carries one.
            event.onionId?.let { contactAddressStore.writeOnionId(peerId, it) }
            // An accept that leaves the handshake Pending changes nothing.
            when (val result = contactHandshakeStore.receiveRemoteAccept(peerId)) {
                is ContactHandshakeResult.Matched -> openMatchedChat(strings.ui("Заявка принята. Чат открыт."))
                is ContactHandshakeResult.Rejected -> stateHolder.value = state.copy(status = strings.ui(result.reason))
                is ContactHandshakeResult.Pending -> Unit
            }
        }
        // Only the owner adds members, so only the owner's invite counts. For a group joined
        // already, the invite carries the new member list and is applied at once.
        is IncomingEvent.GroupInviteReceived -> if (event.invite.ownerId == peerId) {
            // Empty when no account exists.
            val ownId = state.account?.contactId.orEmpty()
            // Our own entry is skipped, so only the other members' onion ids are stored.
            event.memberOnionIds.forEach { (memberId, onionId) ->
                if (memberId != ownId) contactAddressStore.writeOnionId(memberId, onionId)
            }
            // The invite is stored even for a joined group; acceptInvite then applies its member
            // list from the store.
            groupStore.storeInvite(event.invite)
            // A group counts as joined when the store already has it.
            val joined = groupStore.readGroup(event.invite.groupId) != null
            val groupChats = if (joined) groupStore.acceptInvite(groupId = event.invite.groupId, ownId = ownId) else state.groupChats
            // For a joined group the status is kept, so a member-list update is silent.
            stateHolder.value = state.copy(
                groupChats = groupChats,
                pendingGroupInvites = groupStore.readInvites(),
                status = if (joined) state.status else strings.ui("Получено приглашение в группу."),
            )
        }
        is IncomingEvent.GroupText -> receiveGroup(event.groupId, event.messageId, event.text, null, event.senderOnionId)
        is IncomingEvent.GroupPhoto -> receiveGroup(event.groupId, event.messageId, strings.ui("Фото"), event.bytes, event.senderOnionId)
        // Only the owner deletes a group for everyone (as in onDeleteGroup); it is then removed
        // here as onDeleteChatOrGroup removes a group.
        is IncomingEvent.GroupDelete -> {
            // The owner comes from the joined group or, failing that, from the pending invite.
            val ownerId = state.groupChats.firstOrNull { it.id == event.groupId }?.ownerId
                ?: state.pendingGroupInvites.firstOrNull { it.groupId == event.groupId }?.ownerId
            // An unknown group has no owner, which never equals the sender, so the event is
            // dropped; so is one from a non-owner.
            if (ownerId != peerId) return
            // When the group is open, the visible messages, the draft and the member id field are
            // cleared too.
            val open = state.selectedGroupId == event.groupId
            if (open) wipeMessages(state.transientMessages)
            wipeMessages(state.pendingMessages[event.groupId].orEmpty())
            // Invites are read back from the store after the removal.
            val groupChats = groupStore.removeGroup(event.groupId)
            stateHolder.value = state.copy(
                groupChats = groupChats,
                pendingGroupInvites = groupStore.readInvites(),
                transientMessages = if (open) emptyList() else state.transientMessages,
                pendingMessages = state.pendingMessages - event.groupId,
                messageDraft = if (open) "" else state.messageDraft,
                selectedGroupId = if (open) null else state.selectedGroupId,
                groupMemberIdText = if (open) "" else state.groupMemberIdText,
                status = strings.ui("Создатель удалил группу."),
            )
        }
        // An event decoded as Ignored changes nothing.
        IncomingEvent.Ignored -> Unit
    }
}
