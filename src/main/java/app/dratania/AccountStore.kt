/*
 * Keeps the one local account in an encrypted preferences file, with each account field and the
 * secret key under its own fixed key. writeAccount saves all five values in a single edit.
 * readAccount rebuilds the account only when the stable id, public key, contact id and secret key
 * are all present, so a partly written store reads as having no account.
 */
package app.dratania

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class AccountStore(context: Context) {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val prefs = EncryptedSharedPreferences.create(
        "dratania_account",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun readAccount(): LocalAccount? {
        val stableId = prefs.getString(KEY_STABLE_ID, null) ?: return null
        val publicKey = prefs.getString(KEY_PUBLIC_KEY, null) ?: return null
        val contactId = prefs.getString(KEY_CONTACT_ID, null) ?: return null
        // The secret key is not placed in the account but must exist, or the account counts as
        // missing; readSecretKeyB64 fetches it separately.
        prefs.getString(KEY_SECRET_KEY, null) ?: return null
        // A missing registration request becomes an empty string and does not reject the account.
        val registrationRequestJson = prefs.getString(KEY_REGISTRATION_REQUEST, "").orEmpty()
        return LocalAccount(stableId, publicKey, contactId, registrationRequestJson)
    }

    fun readSecretKeyB64(): String? = prefs.getString(KEY_SECRET_KEY, null)

    fun writeAccount(account: LocalAccount, secretKeyB64: String) {
        prefs.edit()
            .putString(KEY_STABLE_ID, account.stableId)
            .putString(KEY_PUBLIC_KEY, account.publicKey)
            .putString(KEY_CONTACT_ID, account.contactId)
            .putString(KEY_SECRET_KEY, secretKeyB64)
            .putString(KEY_REGISTRATION_REQUEST, account.registrationRequestJson)
            .apply()
    }

    companion object {
        private const val KEY_STABLE_ID = "stable_id"
        private const val KEY_PUBLIC_KEY = "public_key"
        private const val KEY_CONTACT_ID = "contact_id"
        private const val KEY_SECRET_KEY = "secret_key"
        private const val KEY_REGISTRATION_REQUEST = "registration_request"
    }
}
