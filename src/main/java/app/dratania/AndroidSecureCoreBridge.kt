/*
 * Implements SecureCoreBridge on Android by joining the encrypted account and invite-usage stores
 * to calls into NativeSecureCore. Each native call returns a JSON string. A non-blank "error"
 * field becomes a Rejected result; otherwise named fields are copied into a Created or Decrypted
 * result. createAccountFromInvite neither saves the account nor marks the invite consumed, so
 * those steps are left to persistAccount and markInviteConsumed.
 */
package app.dratania

import android.content.Context
import org.json.JSONObject

class AndroidSecureCoreBridge(
    context: Context,
    private val rootPublicKeyB64: String = "ZBK9oa611P/b8u8WRwxbm4CH/i/gCQbj3VgAYpaUDQI"
) : SecureCoreBridge {
    private val accountStore = AccountStore(context)
    private val inviteUsageStore = InviteUsageStore(context)

    /**
     * This goes through readAccount, so it is false whenever a required account field or the
     * secret key is missing.
     */
    override fun hasLocalAccount(): Boolean = accountStore.readAccount() != null

    override fun currentAccount(): LocalAccount? = accountStore.readAccount()

    override fun currentSecretKeyB64(): String? = accountStore.readSecretKeyB64()

    override fun createAccountFromInvite(invite: String): AccountCreateResult {
        if (rootPublicKeyB64 == PLACEHOLDER_ROOT_KEY) {
            return AccountCreateResult.Rejected("Публичный Root-ключ не настроен.")
        }

        // An invite already recorded by markInviteConsumed is refused before any native work is
        // done.
        if (inviteUsageStore.isConsumed(invite)) {
            return AccountCreateResult.Rejected("Этот Root-инвайт уже использован. Нужен новый одноразовый инвайт.")
        }

        val packageJson = NativeSecureCore.createRegistrationPackage(invite.trim(), rootPublicKeyB64)
        val json = JSONObject(packageJson)
        // optString gives an empty string when the key is absent, so only a non-blank error
        // rejects. If a success field below is missing, getString throws JSONException.
        val error = json.optString("error")
        if (error.isNotBlank()) return AccountCreateResult.Rejected(error)

        return AccountCreateResult.Created(
            account = LocalAccount(
                stableId = json.getString("stableIdB64"),
                publicKey = json.getString("publicKeyB64"),
                contactId = json.getString("contactId"),
                registrationRequestJson = json.getString("registrationRequestJson")
            ),
            secretKeyB64 = json.getString("secretKeyB64")
        )
    }

    override fun markInviteConsumed(invite: String) {
        inviteUsageStore.markConsumed(invite)
    }

    override fun persistAccount(account: LocalAccount, secretKeyB64: String) {
        accountStore.writeAccount(account, secretKeyB64)
    }

    override fun createTextMessageRequest(
        secretKeyB64: String,
        recipientContactId: String,
        message: String
    ): CoreJsonResult {
        // This uses the same error convention as account creation; on success only the signed
        // request JSON is returned.
        val json = JSONObject(NativeSecureCore.createTextMessageRequest(secretKeyB64, recipientContactId, message))
        val error = json.optString("error")
        if (error.isNotBlank()) return CoreJsonResult.Rejected(error)
        return CoreJsonResult.Created(json.getString("signedRequestJson"))
    }

    override fun decryptSignedTextMessageRequest(
        secretKeyB64: String,
        signedRequestJson: String
    ): CoreIncomingTextResult {
        // Decryption failures arrive as the native "error" field rather than as exceptions.
        val json = JSONObject(NativeSecureCore.decryptSignedTextMessageRequest(secretKeyB64, signedRequestJson))
        val error = json.optString("error")
        if (error.isNotBlank()) return CoreIncomingTextResult.Rejected(error)
        return CoreIncomingTextResult.Decrypted(
            senderContactId = json.getString("senderContactId"),
            text = json.getString("text")
        )
    }

    private companion object {
        const val PLACEHOLDER_ROOT_KEY = "REPLACE_WITH_ROOT_PUBLIC_KEY_B64"
    }
}
