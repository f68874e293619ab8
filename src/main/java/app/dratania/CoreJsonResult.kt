/*
 * Result of creating JSON: a rejection reason, or the created string.
 */
package app.dratania

sealed interface CoreJsonResult {
    data class Rejected(val reason: String) : CoreJsonResult
    data class Created(val json: String) : CoreJsonResult
}
