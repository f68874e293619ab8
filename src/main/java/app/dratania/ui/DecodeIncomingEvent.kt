/*
 * Parses one decrypted string in stages: first the bare markers that have no body, then unmarked
 * text, then a marker cut at its first _V1__ with a JSON body after it. The body is read inside
 * runCatching, so any parse, missing-key, blank-field or Base64 failure becomes Ignored instead of
 * an exception. Each known marker maps to one IncomingEvent subtype filled from its fields.
 */
package app.dratania.ui

import android.util.Base64
import app.dratania.GroupInvite
import org.json.JSONObject

/**
 * Turns one decrypted app message into an [IncomingEvent]. A payload is a `__DRATANIA_*_V1__`
 * marker, alone or followed by a JSON object. Text without a marker (such as the screenshot
 * notice) is a plain Text without an id; a marker with missing or broken fields, or a marker this
 * version doesn't know, is Ignored.
 */
internal fun decodeIncomingEvent(text: String): IncomingEvent {
    // Trimming is used only for matching; unmarked text is returned untrimmed, as it arrived.
    val trimmed = text.trim()
    when (trimmed) {
        "__DRATANIA_CLEAR_CHAT_V1__" -> return IncomingEvent.ClearChat
        "__DRATANIA_DELETE_CHAT_V1__" -> return IncomingEvent.DeleteChat
        "__DRATANIA_CHAT_LEFT_V1__" -> return IncomingEvent.ChatLeft
    }
    // Only text that starts with __DRATANIA_ after trimming counts as a payload.
    if (!trimmed.startsWith("__DRATANIA_")) return IncomingEvent.Text(null, text)
    val markerEnd = trimmed.indexOf("_V1__")
    if (markerEnd < 0) return IncomingEvent.Ignored
    // The marker runs to the first _V1__: __DRATANIA_TEXT_V1__{...} gives the marker
    // __DRATANIA_TEXT_V1__ and the body {...}. A body that is not a JSON object, including an
    // empty one, throws and yields Ignored.
    val marker = trimmed.substring(0, markerEnd + "_V1__".length)
    return runCatching {
        val json = JSONObject(trimmed.substring(marker.length))
        // Required fields throw when missing or blank, which makes the whole payload Ignored.
        fun required(key: String): String = json.getString(key).also { require(it.isNotBlank()) }
        // An optional field gives null when it is absent, JSON null or blank.
        fun optional(key: String): String? = if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }
        // A byte field must be non-empty after NO_WRAP Base64 decoding; malformed Base64 throws,
        // and that is caught as well.
        fun bytes(key: String): ByteArray = Base64.decode(required(key), Base64.NO_WRAP).also { require(it.isNotEmpty()) }
        // Text bodies are read with getString and no blank check, so an empty text is accepted
        // while an empty messageId is not.
        when (marker) {
            "__DRATANIA_TEXT_V1__" -> IncomingEvent.Text(required("messageId"), json.getString("text"))
            "__DRATANIA_PHOTO_V1__" -> IncomingEvent.Photo(required("messageId"), bytes("jpeg"))
            "__DRATANIA_READ_RECEIPT_V1__" -> IncomingEvent.ReadReceipt(required("messageId"))
            "__DRATANIA_PHOTO_SAVED_V1__" -> IncomingEvent.PhotoSavedReceipt(required("messageId"))
            "__DRATANIA_CALL_INVITE_V1__" -> IncomingEvent.CallInvite(required("callSessionId"))
            "__DRATANIA_CALL_ACCEPT_V1__" -> IncomingEvent.CallAccept(required("callSessionId"))
            "__DRATANIA_CALL_ACTIVE_V1__" -> IncomingEvent.CallActive(required("callSessionId"))
            "__DRATANIA_CALL_HANGUP_V1__" -> IncomingEvent.CallHangup(required("callSessionId"))
            "__DRATANIA_PEER_LEFT_V1__" -> IncomingEvent.PeerLeft(required("callSessionId"))
            "__DRATANIA_VOICE_V1__" -> IncomingEvent.Voice(required("callSessionId"), bytes("pcm16"))
            "__DRATANIA_CONTACT_REQUEST_V1__" -> IncomingEvent.ContactRequest(optional("onionId"))
            "__DRATANIA_CONTACT_ACCEPT_V1__" -> IncomingEvent.ContactAccept(optional("onionId"))
            "__DRATANIA_GROUP_TEXT_V1__" -> IncomingEvent.GroupText(
                required("groupId"),
                required("messageId"),
                json.getString("text"),
                optional("senderOnionId"),
            )
            "__DRATANIA_GROUP_PHOTO_V1__" -> IncomingEvent.GroupPhoto(
                required("groupId"),
                required("messageId"),
                bytes("jpeg"),
                optional("senderOnionId"),
            )
            "__DRATANIA_GROUP_DELETE_V1__" -> IncomingEvent.GroupDelete(required("groupId"))
            "__DRATANIA_GROUP_INVITE_V1__" -> {
                // memberIds must be present as an array, but its entries are not checked for
                // blanks; memberOnionIds is optional and falls back to an empty map.
                val members = json.getJSONArray("memberIds")
                val onions = json.optJSONObject("memberOnionIds") ?: JSONObject()
                IncomingEvent.GroupInviteReceived(
                    invite = GroupInvite(
                        groupId = required("groupId"),
                        ownerId = required("ownerId"),
                        memberIds = (0 until members.length()).map { members.getString(it) },
                    ),
                    memberOnionIds = onions.keys().asSequence().associateWith { onions.getString(it) },
                )
            }
            else -> IncomingEvent.Ignored
        }
    }.getOrDefault(IncomingEvent.Ignored)
}
