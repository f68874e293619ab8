/*
 * Result of processing incoming text: a rejection reason, or the sender id with the decrypted
 * text.
 */
package app.dratania

sealed interface CoreIncomingTextResult {
    data class Rejected(val reason: String) : CoreIncomingTextResult
    data class Decrypted(
        val senderContactId: String,
        val text: String
    ) : CoreIncomingTextResult
}
