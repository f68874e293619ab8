/*
 * Pins down the wire format through round trips. Each payload builder's output must decode through
 * decodeIncomingEvent to the matching IncomingEvent. Bare marker strings map to fixed events, and
 * any other text becomes a Text with no id. Marker payloads with broken JSON, missing or blank
 * fields, bad base64, an unknown marker or a different version all decode to Ignored. Events that
 * carry bytes are compared with contentEquals, because arrays in data class equality compare by
 * identity.
 */
package app.dratania

import app.dratania.ui.IncomingEvent
import app.dratania.ui.callCommandPayload
import app.dratania.ui.contactAcceptPayload
import app.dratania.ui.contactRequestPayload
import app.dratania.ui.decodeIncomingEvent
import app.dratania.ui.groupDeletePayload
import app.dratania.ui.groupInvitePayload
import app.dratania.ui.groupPhotoPayload
import app.dratania.ui.groupTextPayload
import app.dratania.ui.photoPayload
import app.dratania.ui.photoSavedReceiptPayload
import app.dratania.ui.readReceiptPayload
import app.dratania.ui.textMessagePayload
import app.dratania.ui.voicePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire protocol: what each payload builder writes, decodeIncomingEvent reads back. */
@RunWith(RobolectricTestRunner::class)
class ProtocolDecoderTest {
    /**
     * A short byte array used as the JPEG payload. Photo events are compared only byte for byte,
     * so this array needs no image structure.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, 0, 1, 2, 127)
    /**
     * 640 bytes in a repeating pattern, so truncating or reordering them fails contentEquals. For
     * example, index 40 gives 280, which toByte wraps to 24.
     */
    private val pcm = ByteArray(640) { (it * 7).toByte() }
    /**
     * The same freshly built id also appears in the malformed group payloads below, so only the
     * missing field makes those invalid.
     */
    private val groupId = buildShareableGroupId()

    @Test
    fun everyPayloadBuilderRoundTrips() {
        val calls = mapOf(
            "__DRATANIA_CALL_INVITE_V1__" to IncomingEvent.CallInvite("s1"),
            "__DRATANIA_CALL_ACCEPT_V1__" to IncomingEvent.CallAccept("s1"),
            "__DRATANIA_CALL_ACTIVE_V1__" to IncomingEvent.CallActive("s1"),
            "__DRATANIA_CALL_HANGUP_V1__" to IncomingEvent.CallHangup("s1"),
            "__DRATANIA_PEER_LEFT_V1__" to IncomingEvent.PeerLeft("s1"),
        )
        // Every call marker uses the same builder and session id "s1". The marker doubles as the
        // assertion message, naming the entry that fails.
        calls.forEach { (marker, event) -> assertEquals(marker, event, decodeIncomingEvent(callCommandPayload(marker, "s1"))) }
        // Contains quotes, braces, a newline, a backslash, a fragment that looks like a marker
        // suffix and a non-BMP emoji, so the round trip exercises escaping, surrogate pairs and
        // marker detection.
        val text = "Привет \"мир\" {}\n_V1__ \\ 🙂"
        assertEquals(IncomingEvent.Text("m1", text), decodeIncomingEvent(textMessagePayload("m1", text)))
        assertEquals(IncomingEvent.ReadReceipt("m1"), decodeIncomingEvent(readReceiptPayload("m1")))
        assertEquals(IncomingEvent.PhotoSavedReceipt("m1"), decodeIncomingEvent(photoSavedReceiptPayload("m1")))
        assertEquals(IncomingEvent.ContactRequest("abc.onion"), decodeIncomingEvent(contactRequestPayload("abc.onion")))
        // A null onion must decode back to null, not to an empty string or the text "null".
        assertEquals(IncomingEvent.ContactRequest(null), decodeIncomingEvent(contactRequestPayload(null)))
        assertEquals(IncomingEvent.ContactAccept("abc.onion"), decodeIncomingEvent(contactAcceptPayload("abc.onion")))
        assertEquals(IncomingEvent.ContactAccept(null), decodeIncomingEvent(contactAcceptPayload(null)))
        assertEquals(IncomingEvent.GroupText(groupId, "g1", text, "me.onion"), decodeIncomingEvent(groupTextPayload(groupId, "g1", text, "me.onion")))
        assertEquals(IncomingEvent.GroupText(groupId, "g1", "x", null), decodeIncomingEvent(groupTextPayload(groupId, "g1", "x", null)))
        assertEquals(IncomingEvent.GroupDelete(groupId), decodeIncomingEvent(groupDeletePayload(groupId)))
        val invite = GroupInvite(groupId, "owner", listOf("owner", "a", "b"))
        val onions = mapOf("owner" to "o.onion", "a" to "a.onion")
        assertEquals(IncomingEvent.GroupInviteReceived(invite, onions), decodeIncomingEvent(groupInvitePayload(invite, onions)))
        // An empty onion map must still decode to an invite carrying an empty map.
        assertEquals(IncomingEvent.GroupInviteReceived(invite, emptyMap()), decodeIncomingEvent(groupInvitePayload(invite, emptyMap())))

        val photo = decodeIncomingEvent(photoPayload("p1", jpeg)) as IncomingEvent.Photo
        assertTrue(photo.messageId == "p1" && photo.bytes.contentEquals(jpeg))
        val voice = decodeIncomingEvent(voicePayload("s1", pcm)) as IncomingEvent.Voice
        assertTrue(voice.callSessionId == "s1" && voice.bytes.contentEquals(pcm))
        // Group photos are checked both with and without a sender onion, including that a null
        // sender stays null.
        for (sender in listOf("me.onion", null)) {
            val groupPhoto = decodeIncomingEvent(groupPhotoPayload(groupId, "g2", jpeg, sender)) as IncomingEvent.GroupPhoto
            assertEquals(listOf(groupId, "g2", sender), listOf(groupPhoto.groupId, groupPhoto.messageId, groupPhoto.senderOnionId))
            assertTrue(groupPhoto.bytes.contentEquals(jpeg))
        }
    }

    @Test
    fun bareMarkersAndPlainText() {
        // As SendClearChat, SendDeleteChat and PeerLeftSender/SendChatLeft send them.
        assertEquals(IncomingEvent.ClearChat, decodeIncomingEvent("__DRATANIA_CLEAR_CHAT_V1__"))
        assertEquals(IncomingEvent.DeleteChat, decodeIncomingEvent("__DRATANIA_DELETE_CHAT_V1__"))
        assertEquals(IncomingEvent.ChatLeft, decodeIncomingEvent("__DRATANIA_CHAT_LEFT_V1__"))
        // Text without a marker, even text that looks like JSON, becomes a Text with a null
        // messageId and is returned unchanged.
        assertEquals(IncomingEvent.Text(null, "Собеседник сделал скриншот"), decodeIncomingEvent("Собеседник сделал скриншот"))
        assertEquals(IncomingEvent.Text(null, "{\"messageId\":\"m1\"}"), decodeIncomingEvent("{\"messageId\":\"m1\"}"))
    }

    @Test
    fun malformedMarkerPayloadsAreIgnored() {
        // Each entry contains one fault: truncated JSON, a missing messageId or text, a blank
        // messageId, a call marker with no JSON or empty JSON, invalid base64, a group photo
        // without bytes, group text without a groupId, an invite without members, an unknown
        // marker, or a known marker with V2.
        val bad = listOf(
            "__DRATANIA_TEXT_V1__{\"messageId\":\"m1\",\"text\":",
            "__DRATANIA_TEXT_V1__{\"text\":\"no id\"}",
            "__DRATANIA_TEXT_V1__{\"messageId\":\"m1\"}",
            "__DRATANIA_READ_RECEIPT_V1__{\"messageId\":\"  \"}",
            "__DRATANIA_CALL_INVITE_V1__",
            "__DRATANIA_CALL_HANGUP_V1__{}",
            "__DRATANIA_PHOTO_V1__{\"messageId\":\"p1\",\"jpeg\":\"@@not base64@@\"}",
            "__DRATANIA_VOICE_V1__{\"callSessionId\":\"s1\",\"pcm16\":\"%%%\"}",
            "__DRATANIA_GROUP_PHOTO_V1__{\"groupId\":\"$groupId\",\"messageId\":\"g\"}",
            "__DRATANIA_GROUP_TEXT_V1__{\"messageId\":\"g\",\"text\":\"x\"}",
            "__DRATANIA_GROUP_INVITE_V1__{\"groupId\":\"$groupId\",\"ownerId\":\"o\"}",
            "__DRATANIA_FUTURE_THING_V1__{\"messageId\":\"m1\"}",
            "__DRATANIA_TEXT_V2__{\"messageId\":\"m1\",\"text\":\"x\"}",
        )
        // The payload itself is the assertion message, so a failure names the string that was not
        // Ignored.
        bad.forEach { assertEquals(it, IncomingEvent.Ignored, decodeIncomingEvent(it)) }
    }
}
