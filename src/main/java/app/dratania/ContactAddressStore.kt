/*
 * Maps contact ids to onion addresses in an encrypted preferences file, with one entry per contact
 * under "onion:" followed by the trimmed id.
 */
package app.dratania

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class ContactAddressStore(context: Context) {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val prefs = EncryptedSharedPreferences.create(
        "dratania_contact_addresses",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun readOnionId(contactId: String): String? {
        // A stored value that does not end in .onion reads as null.
        return prefs.getString(key(contactId), null)?.trim()?.takeIf { it.endsWith(".onion") }
    }

    fun writeOnionId(contactId: String, onionId: String?) {
        val normalizedContactId = contactId.trim()
        if (normalizedContactId.isEmpty()) return

        val normalizedOnionId = onionId?.trim().orEmpty()
        prefs.edit().apply {
            // Any value without the .onion suffix, including null or blank, deletes the stored
            // address instead of saving it; for example, " abc.onion " is saved as abc.onion.
            if (normalizedOnionId.endsWith(".onion")) {
                putString(key(normalizedContactId), normalizedOnionId)
            } else {
                remove(key(normalizedContactId))
            }
            apply()
        }
    }

    fun remove(contactId: String) {
        prefs.edit().remove(key(contactId)).apply()
    }

    private fun key(contactId: String): String = "onion:${contactId.trim()}"
}
