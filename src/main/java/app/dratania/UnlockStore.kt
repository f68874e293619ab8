/*
 * Stores an unlock code as a salted PBKDF2-HMAC-SHA256 hash in encrypted preferences and checks
 * candidate codes against it. Codes are trimmed before both hashing and checking. An older
 * plaintext entry is still accepted: the first successful match against it rewrites it as a hash
 * record and deletes the plaintext. Comparisons run over the full length of both byte arrays, so
 * their time does not depend on where the arrays first differ.
 */
package app.dratania

import android.content.Context
import android.util.Base64

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class UnlockStore(context: Context) {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val secureRandom = SecureRandom()

    private val prefs = EncryptedSharedPreferences.create(
        "dratania_unlock",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * True if either a hash record or a legacy plaintext code is present, so an unmigrated install
     * still counts as configured.
     */
    val isUnlockCodeConfigured: Boolean
        get() = !prefs.getString(KEY_UNLOCK_CODE_HASH, null).isNullOrBlank() ||
            !prefs.getString(LEGACY_KEY_UNLOCK_CODE, null).isNullOrBlank()

    fun verifyUnlockCode(code: String): Boolean {
        val normalized = code.trim()
        if (normalized.isBlank()) return false
        val storedHash = prefs.getString(KEY_UNLOCK_CODE_HASH, null)
        // When a hash record is present it is used on its own, and the legacy key is not
        // consulted.
        if (!storedHash.isNullOrBlank()) return verifyHashRecord(normalized, storedHash)
        val matches = prefs.getString(LEGACY_KEY_UNLOCK_CODE, null)
            ?.let { stored -> stored.encodeToByteArray().constantTimeEquals(normalized.encodeToByteArray()) }
            ?: false
        if (matches) {
            // Upgrades the plaintext entry on the first correct entry, and writeUnlockCode removes
            // the plaintext key in the same edit.
            writeUnlockCode(normalized)
        }
        return matches
    }

    fun writeUnlockCode(code: String) {
        val normalized = code.trim()
        // Blank input is ignored without error, leaving any existing code in place.
        if (normalized.isBlank()) return
        val salt = ByteArray(SALT_BYTES).also(secureRandom::nextBytes)
        val hash = pbkdf2(normalized, salt, ITERATIONS)
        // The record format is version:iterations:salt:hash. The 32-byte salt and 256-bit hash
        // each encode to 44 Base64 characters.
        val record = listOf(
            HASH_VERSION,
            ITERATIONS.toString(),
            salt.encodeBase64(),
            hash.encodeBase64(),
        ).joinToString(":")
        prefs.edit()
            .putString(KEY_UNLOCK_CODE_HASH, record)
            .remove(LEGACY_KEY_UNLOCK_CODE)
            .apply()
    }

    private fun verifyHashRecord(code: String, record: String): Boolean {
        val parts = record.split(":")
        // A record with the wrong field count or an unknown version rejects the code. A
        // non-numeric iteration count or undecodable Base64 returns false too.
        if (parts.size != 4 || parts[0] != HASH_VERSION) return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = parts[2].decodeBase64() ?: return false
        val expectedHash = parts[3].decodeBase64() ?: return false
        // Iterations come from the record, not the constant, so records written with another count
        // still verify.
        val actualHash = pbkdf2(code, salt, iterations)
        return actualHash.constantTimeEquals(expectedHash)
    }

    private fun pbkdf2(code: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(code.toCharArray(), salt, iterations, HASH_BITS)
        return try {
            SecretKeyFactory.getInstance(KDF_ALGORITHM)
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the password copy held by the spec even if key derivation throws.
            spec.clearPassword()
        }
    }

    private fun ByteArray.constantTimeEquals(other: ByteArray): Boolean {
        // Seeding diff with the length XOR makes unequal lengths fail, while missing bytes read as
        // 0 so the loop still runs maxSize times. For example, [1,2] against [1,2,0] starts at 2
        // xor 3 = 1, so the result is false.
        var diff = size xor other.size
        val maxSize = maxOf(size, other.size)
        for (index in 0 until maxSize) {
            val left = getOrElse(index) { 0 }.toInt()
            val right = other.getOrElse(index) { 0 }.toInt()
            diff = diff or (left xor right)
        }
        return diff == 0
    }

    private fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    /**
     * Returns null instead of throwing on invalid Base64, so verifyHashRecord can reject the
     * record.
     */
    private fun String.decodeBase64(): ByteArray? = runCatching {
        Base64.decode(this, Base64.NO_WRAP)
    }.getOrNull()

    companion object {
        private const val KEY_UNLOCK_CODE_HASH = "unlock_code_hash"
        private const val LEGACY_KEY_UNLOCK_CODE = "unlock_code"
        private const val HASH_VERSION = "pbkdf2_sha256_v1"
        private const val KDF_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val ITERATIONS = 210_000
        private const val SALT_BYTES = 32
        private const val HASH_BITS = 256
    }
}
