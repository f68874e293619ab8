/*
 * Defines the closed set of event types that incoming frames are decoded into. Because the
 * interface is sealed, a `when` over it can be exhaustive without an else branch. Payload-free
 * cases are singleton objects, and the rest carry ids and bytes.
 */
package app.dratania.ui

import app.dratania.GroupInvite

/** Decoded incoming frames. */
sealed interface IncomingEvent {
    /**
     * messageId is nullable here, unlike the photo and group cases, so handlers must cope with a
     * text that has no id.
     */
    data class Text(val messageId: String?, val text: String) : IncomingEvent
    /**
     * The generated equals and hashCode compare the ByteArray by reference. Two Photo events with
     * identical bytes in separate arrays are therefore unequal, and the same holds for Voice and
     * GroupPhoto.
     */
    data class Photo(val messageId: String, val bytes: ByteArray) : IncomingEvent
    data class ReadReceipt(val messageId: String) : IncomingEvent
    data class PhotoSavedReceipt(val messageId: String) : IncomingEvent
    data object ClearChat : IncomingEvent
    data class CallInvite(val callSessionId: String) : IncomingEvent
    data class CallAccept(val callSessionId: String) : IncomingEvent
    data class CallActive(val callSessionId: String) : IncomingEvent
    data class CallHangup(val callSessionId: String) : IncomingEvent
    data class PeerLeft(val callSessionId: String) : IncomingEvent
    data class Voice(val callSessionId: String, val bytes: ByteArray) : IncomingEvent
    data class GroupDelete(val groupId: String) : IncomingEvent
    data object Ignored : IncomingEvent
    data class ContactRequest(val onionId: String?) : IncomingEvent
    data class ContactAccept(val onionId: String?) : IncomingEvent
    data class GroupInviteReceived(
        val invite: GroupInvite,
        val memberOnionIds: Map<String, String>,
    ) : IncomingEvent
    data class GroupText(
        val groupId: String,
        val messageId: String,
        val text: String,
        /** The sender's onion id, if known. */
        val senderOnionId: String?,
    ) : IncomingEvent
    data class GroupPhoto(
        val groupId: String,
        val messageId: String,
        val bytes: ByteArray,
        val senderOnionId: String?,
    ) : IncomingEvent
    data object DeleteChat : IncomingEvent
    data object ChatLeft : IncomingEvent
}
