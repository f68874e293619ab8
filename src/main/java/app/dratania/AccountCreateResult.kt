/*
 * Either a created account with its Base64 secret key, or a rejection reason.
 */
package app.dratania

sealed interface AccountCreateResult {
    data class Created(val account: LocalAccount, val secretKeyB64: String) : AccountCreateResult
    data class Rejected(val reason: String) : AccountCreateResult
}
