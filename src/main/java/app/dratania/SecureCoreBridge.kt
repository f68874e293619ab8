/*
 * Declares the account and message operations the app needs from its secure core, and picks an
 * implementation based on whether the native core is available.
 */
package app.dratania

import android.content.Context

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

fun bestAvailableSecureCoreBridge(context: Context): SecureCoreBridge {
    return if (NativeSecureCore.isAvailable()) {
        // Uses the application context so the returned bridge does not keep an activity alive.
        AndroidSecureCoreBridge(context.applicationContext)
    } else {
        PendingNativeSecureCoreBridge()
    }
}
