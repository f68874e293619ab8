/*
 * Implements SecureCoreBridge without any working core. Account creation, message creation and
 * decryption each return a Rejected result with the same fixed text. The account queries report no
 * account, and the persist and mark calls do nothing.
 */
package app.dratania

class PendingNativeSecureCoreBridge : SecureCoreBridge {
    override fun createAccountFromInvite(invite: String): AccountCreateResult {
        return AccountCreateResult.Rejected("Защищенное ядро еще не подключено.")
    }

    override fun hasLocalAccount(): Boolean = false

    /**
     * The account and key are discarded, so hasLocalAccount stays false and currentAccount stays
     * null afterwards.
     */
    override fun persistAccount(account: LocalAccount, secretKeyB64: String) = Unit

    override fun currentAccount(): LocalAccount? = null

    override fun currentSecretKeyB64(): String? = null

    override fun markInviteConsumed(invite: String) = Unit

    override fun createTextMessageRequest(
        secretKeyB64: String,
        recipientContactId: String,
        message: String,
    ): CoreJsonResult {
        return CoreJsonResult.Rejected("Защищенное ядро еще не подключено.")
    }

    override fun decryptSignedTextMessageRequest(
        secretKeyB64: String,
        signedRequestJson: String,
    ): CoreIncomingTextResult {
        return CoreIncomingTextResult.Rejected("Защищенное ядро еще не подключено.")
    }
}
