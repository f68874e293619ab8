/*
 * Records which invites have been used in an encrypted preferences file. Entries are keyed by a
 * SHA-256 fingerprint of the trimmed invite, so isConsumed and markConsumed map invites that
 * differ only in surrounding whitespace to the same entry.
 */
package app.dratania

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.MessageDigest

class InviteUsageStore(context: Context) {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val prefs = EncryptedSharedPreferences.create(
        "dratania_invite_usage",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun isConsumed(invite: String): Boolean {
        // Blank invites have no fingerprint, so they always read as unused.
        val fingerprint = inviteFingerprint(invite) ?: return false
        return prefs.getBoolean(key(fingerprint), false)
    }

    fun markConsumed(invite: String) {
        val fingerprint = inviteFingerprint(invite) ?: return
        // apply updates memory at once and writes to disk asynchronously; blank invites are never
        // recorded.
        prefs.edit().putBoolean(key(fingerprint), true).apply()
    }

    // Only a SHA-256 hash of the invite is stored, never the invite itself.
    private fun inviteFingerprint(invite: String): String? {
        val trimmed = invite.trim()
        if (trimmed.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(trimmed.toByteArray(Charsets.UTF_8))
        // Unpadded URL-safe Base64 turns the 32-byte digest into a 43-character key segment.
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun key(fingerprint: String): String {
        return "used:$fingerprint"
    }
}
