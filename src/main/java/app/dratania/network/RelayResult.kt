/*
 * Outcome of a relay attempt: accepted, or rejected with a reason string.
 */
package app.dratania.network

sealed interface RelayResult {
    data object Accepted : RelayResult

    data class Rejected(val reason: String) : RelayResult
}
