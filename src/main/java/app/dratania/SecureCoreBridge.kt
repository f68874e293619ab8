package app.dratania

/**
 * bestAvailableSecureCoreBridge picks the implementation, depending on whether the native core is
 * available.
 */
interface SecureCoreBridge {
    fun hasLocalAccount(): Boolean
    fun currentAccount(): LocalAccount?
    fun currentSecretKeyB64(): String?
    fun persistAccount(account: LocalAccount, secretKeyB64: String)
    fun createAccountFromInvite(invite: String): AccountCreateResult
    fun markInviteConsumed(invite: String)
    fun createTextMessageRequest(secretKeyB64: String, recipientContactId: String, message: String): CoreJsonResult
    fun decryptSignedTextMessageRequest(secretKeyB64: String, signedRequestJson: String): CoreIncomingTextResult
}
