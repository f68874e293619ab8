/*
 * Calls applyIncomingEvent directly, without any UI, on the app's own stores, and checks how each
 * kind of event changes one shared AppState. The apply lambda fixes every collaborator, so each
 * test passes only a sender and an event. Each test then reads the state value and the stores.
 * Played audio is captured from the shadow track, and tests replace state.value wherever a
 * scenario needs a clean start.
 */
package app.dratania

import androidx.compose.runtime.mutableStateOf
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.DirectOnionTransport
import app.dratania.stubs.StandInKeyStoreProvider
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.applyIncomingEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** The event-to-state rules of applyIncomingEvent, on the app's real stores. */
@RunWith(RobolectricTestRunner::class)
class IncomingEventRulesTest {
    /**
     * The delivered label in the default language, compared against each message's deliveryStatus.
     */
    private val delivered = appStrings(null).ui("Доставлено")
    private lateinit var addresses: ContactAddressStore
    private lateinit var handshakes: ContactHandshakeStore
    private lateinit var chats: ChatStore
    private lateinit var groups: GroupStore
    private lateinit var apply: (String, IncomingEvent) -> Unit
    /**
     * The shared state that apply reads and replaces. Tests also assign it directly to set up a
     * case.
     */
    private val state = mutableStateOf(AppState())
    /**
     * A thread-safe list, because audio writes can arrive while the test thread polls it. Each
     * chunk is kept as its own copy.
     */
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> played += bytes.copyOf() }

    @Before
    fun stores() {
        // Installed before the bridge and any of the stores below are created.
        StandInKeyStoreProvider.install()
        val context = AppHarness.context
        addresses = ContactAddressStore(context)
        handshakes = ContactHandshakeStore(context)
        chats = ChatStore(context)
        groups = GroupStore(context)
        val bridge = bestAvailableSecureCoreBridge(context)
        val transport = DirectOnionTransport(AndroidTorRuntime(context))
        val audio = PushToTalkAudio(context)
        val scope = TestScope()
        // Binds every collaborator once, so only the sender ID and the event vary per call.
        apply = { sender, event -> applyIncomingEvent(bridge, scope, transport, addresses, handshakes, chats, groups, audio, state, sender, event) }
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    /**
     * Removes the listener so that later tests do not collect into this instance's list.
     */
    @After fun unlisten() = ShadowAudioTrack.removeAudioDataListener(listener)

    @Test
    fun textAndPhotoGoToOpenChatOrPendingAndReceiptsMarkDelivered() {
        val jpeg = byteArrayOf(1, 2, 3)
        // Alice's chat is open, so her text goes to transientMessages. Bob's events queue under
        // his ID in pendingMessages in arrival order, including the message with no ID.
        state.value = AppState(selectedChatId = "alice")
        apply("alice", IncomingEvent.Text("m1", "hi"))
        apply("bob", IncomingEvent.Photo("p1", jpeg))
        apply("bob", IncomingEvent.Text(null, "later"))
        assertEquals(listOf("hi"), state.value.transientMessages.map { it.text })
        val pending = state.value.pendingMessages.getValue("bob")
        assertEquals(listOf("p1", null), pending.map { it.id })
        assertTrue(pending[0].photoJpeg!!.contentEquals(jpeg) && !pending[0].outgoing)
        // Messages for the open chat are not also queued as pending.
        assertFalse("alice" in state.value.pendingMessages)

        state.value = AppState(
            transientMessages = listOf(TransientMessage("o1", "a", true), TransientMessage("o3", "c", true)),
            pendingMessages = mapOf("bob" to listOf(TransientMessage("o2", "b", true))),
        )
        // Receipts match by message ID: o1 in the open chat and o2 pending for bob become
        // delivered, while o3 stays null.
        apply("alice", IncomingEvent.ReadReceipt("o1"))
        apply("bob", IncomingEvent.PhotoSavedReceipt("o2"))
        assertEquals(listOf(delivered, null), state.value.transientMessages.map { it.deliveryStatus })
        assertEquals(delivered, state.value.pendingMessages.getValue("bob")[0].deliveryStatus)
    }

    @Test
    fun callInviteHangupAcceptAndVoice() {
        // An invite stores the caller and session as incoming. The hangup clears both and records
        // s1 as ended.
        apply("alice", IncomingEvent.CallInvite("s1"))
        assertEquals("alice" to "s1", state.value.incomingCallPeerId to state.value.incomingCallSessionId)
        apply("alice", IncomingEvent.CallHangup("s1"))
        assertNull(state.value.incomingCallPeerId ?: state.value.incomingCallSessionId)
        assertEquals(listOf("s1"), state.value.endedCallSessionIds)
        // A late invite of an ended session, and of a session only a peer-left marker named.
        apply("bob", IncomingEvent.PeerLeft("s9"))
        apply("alice", IncomingEvent.CallInvite("s1"))
        apply("bob", IncomingEvent.CallInvite("s9"))
        // The invites for s1 and s9 are both ignored, since each session is already in
        // endedCallSessionIds.
        assertNull(state.value.incomingCallSessionId)
        assertEquals(listOf("s1", "s9"), state.value.endedCallSessionIds)

        state.value = AppState(outgoingCallPeerId = "alice", outgoingCallSessionId = "s2")
        // An accept must match both the outgoing peer and the outgoing session. Here, s3 from
        // alice and s2 from bob both leave the call inactive.
        apply("alice", IncomingEvent.CallAccept("s3"))
        apply("bob", IncomingEvent.CallAccept("s2"))
        assertNull(state.value.activeCallSessionId)
        apply("alice", IncomingEvent.CallAccept("s2"))
        assertEquals("alice" to "s2", state.value.activeCallPeerId to state.value.activeCallSessionId)
        // The matching accept moves the session from outgoing to active.
        assertNull(state.value.outgoingCallSessionId)

        val other = byteArrayOf(5, 6, 7, 8)
        // Voice for a session that is not active is not played, and its array is zeroed.
        apply("alice", IncomingEvent.Voice("s3", other))
        assertTrue(other.all { it == 0.toByte() })
        val pcm = ByteArray(3200) { (it % 100 + 1).toByte() }
        // Copied before apply, because the handler may zero the passed array as it did for s3.
        val expected = pcm.copyOf()
        apply("alice", IncomingEvent.Voice("s2", pcm))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds for playback. Exactly one chunk must be written, and it must
        // equal the clip.
        while (played.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, played.size)
        assertTrue(played[0].contentEquals(expected))

        apply("alice", IncomingEvent.PeerLeft("s2"))
        assertNull(state.value.activeCallPeerId ?: state.value.activeCallSessionId)
        // Only s2 is listed, because state was replaced before the outgoing call, which dropped s1
        // and s9.
        assertEquals(listOf("s2"), state.value.endedCallSessionIds)
    }

    @Test
    fun contactRequestsAndAccepts() {
        // A request with an onion, and no local request of ours, is held as incoming. The onion is
        // stored, but no chat opens.
        apply("carol", IncomingEvent.ContactRequest("carol.onion"))
        assertEquals(listOf("carol"), state.value.incomingContactRequests)
        assertEquals("carol.onion", addresses.readOnionId("carol"))
        assertTrue(state.value.chatIds.isEmpty())

        handshakes.beginLocalRequest("dave")
        // Our own request has already begun, so the peer's request completes the handshake even
        // without an onion. The chat opens in both state and store, and no outgoing request
        // remains.
        apply("dave", IncomingEvent.ContactRequest(null))
        assertEquals(listOf("dave"), state.value.chatIds)
        assertEquals(listOf("dave"), chats.readChatIds())
        assertTrue(state.value.outgoingContactRequests.isEmpty())

        // An accept nobody asked for opens nothing.
        apply("eve", IncomingEvent.ContactAccept("eve.onion"))
        assertEquals(listOf("dave"), chats.readChatIds())
    }

    @Test
    fun groupInviteTextAndDeleteFollowTheOwner() {
        val gid = buildShareableGroupId()
        val invite = GroupInvite(gid, "olga", listOf("olga", "pavel"))
        // An invite from a sender who is not the group's owner is dropped.
        apply("pavel", IncomingEvent.GroupInviteReceived(invite, emptyMap()))
        assertTrue(state.value.pendingGroupInvites.isEmpty())
        apply("olga", IncomingEvent.GroupInviteReceived(invite, mapOf("pavel" to "pavel.onion")))
        assertEquals(listOf(invite), state.value.pendingGroupInvites)
        // Member onions from the owner's invite are written to the address store.
        assertEquals("pavel.onion", addresses.readOnionId("pavel"))

        // Accepting as me turns the invite into a group and clears it from the pending list.
        state.value = state.value.copy(groupChats = groups.acceptInvite(gid, "me"), pendingGroupInvites = groups.readInvites())
        apply("pavel", IncomingEvent.GroupText(gid, "g1", "hello", "pavel.onion"))
        // No chat is selected, so the group text is queued under the group ID instead of being
        // shown.
        val message = state.value.pendingMessages.getValue(gid).single()
        assertEquals(listOf("hello", 1), listOf(message.text, message.senderColorIndex))
        assertTrue(state.value.transientMessages.isEmpty())

        // Only the owner can delete the group. Pavel's delete leaves it in place; olga's removes
        // it from state, the store and pending messages.
        apply("pavel", IncomingEvent.GroupDelete(gid))
        assertEquals(listOf(gid), state.value.groupChats.map { it.id })
        apply("olga", IncomingEvent.GroupDelete(gid))
        assertTrue(state.value.groupChats.isEmpty() && groups.readGroups().isEmpty())
        assertFalse(gid in state.value.pendingMessages)
    }

    @Test
    fun clearChatAndDeleteChat() {
        val photo = byteArrayOf(9, 9, 9)
        chats.addChatId("alice")
        chats.addChatId("bob")
        addresses.writeOnionId("bob", "bob.onion")
        handshakes.beginLocalRequest("bob")
        handshakes.completePeer("bob")
        state.value = AppState(
            chatIds = chats.readChatIds(),
            selectedChatId = "alice",
            transientMessages = listOf(TransientMessage("p", "photo", false, photoJpeg = photo)),
            pendingMessages = mapOf("bob" to listOf(TransientMessage("b1", "yo", false))),
        )
        // Clearing the selected chat empties its messages and zeroes the photo bytes. Bob's
        // pending queue and all chat IDs remain.
        apply("alice", IncomingEvent.ClearChat)
        assertTrue(state.value.transientMessages.isEmpty() && photo.all { it == 0.toByte() })
        assertEquals(1, state.value.pendingMessages.getValue("bob").size)
        assertEquals(listOf("alice", "bob"), state.value.chatIds)

        // Deleting bob's chat drops his chat ID, pending messages and onion, and leaves the
        // selection on alice.
        apply("bob", IncomingEvent.DeleteChat)
        assertEquals(listOf("alice"), state.value.chatIds)
        assertEquals(listOf("alice"), chats.readChatIds())
        assertFalse("bob" in state.value.pendingMessages)
        assertNull(addresses.readOnionId("bob"))
        assertEquals("alice", state.value.selectedChatId)
        // Forgotten: a new request from bob is a fresh one, not a rejected repeat.
        assertEquals(ContactHandshakeResult.Pending, handshakes.receiveRemoteRequest("bob"))
    }
}
