/*
 * Handshake state: still pending, matched, or rejected with a reason.
 */
package app.dratania

sealed interface ContactHandshakeResult {
    data object Pending : ContactHandshakeResult
    data object Matched : ContactHandshakeResult
    data class Rejected(val reason: String) : ContactHandshakeResult
}
