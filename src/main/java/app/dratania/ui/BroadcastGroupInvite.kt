package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.GroupInvite
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sends the group invite to every member except [ownId] and returns (delivered, failed). The
 * invite carries the onion addresses known here, so members who are not contacts of each other
 * can still reach one another.
 */
internal suspend fun broadcastGroupInvite(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    chat: GroupChat,
    ownId: String,
    ownOnionId: String?,
): Pair<Int, Int> = coroutineScope {
    val memberOnionIds = chat.memberIds.mapNotNull { memberId ->
        (if (memberId == ownId) ownOnionId else store.readOnionId(memberId))?.let { memberId to it }
    }.toMap()
    val payload = groupInvitePayload(GroupInvite(chat.id, chat.ownerId, chat.memberIds), memberOnionIds)
    val recipients = chat.memberIds.filter { it != ownId }.distinct()
    val delivered = recipients
        .map { memberId -> async { sendTextEnvelope(bridge, transport, store, secretKeyB64, memberId, payload) } }
        .awaitAll()
        .count { it is RelayResult.Accepted }
    delivered to (recipients.size - delivered)
}
