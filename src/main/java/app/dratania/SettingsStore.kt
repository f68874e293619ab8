/*
 * Persists user settings in encrypted shared preferences and moves each key out of a plain
 * preferences file the first time it is read. Each read copies the legacy value into the encrypted
 * store and deletes it from the plain file, but only when the encrypted store lacks the key. Each
 * write also removes the legacy key, so no plain copy outlives a write. Values are normalized on
 * the way in or out: volume is clamped, bridge lines are filtered, and blank language codes read
 * as null.
 */
package app.dratania

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SettingsStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * This is the same master key alias that UnlockStore obtains with the same spec.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val prefs = EncryptedSharedPreferences.create(
        "dratania_settings_secure",
        masterKeyAlias,
        appContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val legacyPrefs = appContext.getSharedPreferences("dratania_settings", Context.MODE_PRIVATE)

    fun readSpeakerVolume(): Float {
        // Migration runs only if the encrypted store lacks the key, so an existing encrypted value
        // is never overwritten by the legacy one.
        if (!prefs.contains(KEY_SPEAKER_VOLUME) && legacyPrefs.contains(KEY_SPEAKER_VOLUME)) {
            prefs.edit().putFloat(
                KEY_SPEAKER_VOLUME,
                legacyPrefs.getFloat(KEY_SPEAKER_VOLUME, 1.0f),
            ).apply()
            legacyPrefs.edit().remove(KEY_SPEAKER_VOLUME).apply()
        }
        // apply updates the in-memory map at once, so the value migrated above is visible here.
        // Clamping on read also fixes stored values, e.g. 1.5 reads as 1.0 and 0.0 as 0.2.
        return prefs.getFloat(KEY_SPEAKER_VOLUME, 1.0f).coerceIn(0.2f, 1.0f)
    }

    fun writeSpeakerVolume(value: Float) {
        // The clamp on write keeps stored values inside the same 0.2 to 1.0 range that reads
        // enforce.
        prefs.edit().putFloat(KEY_SPEAKER_VOLUME, value.coerceIn(0.2f, 1.0f)).apply()
        legacyPrefs.edit().remove(KEY_SPEAKER_VOLUME).apply()
    }

    fun readUsageGuideAccepted(): Boolean {
        if (!prefs.contains(KEY_USAGE_GUIDE_ACCEPTED) && legacyPrefs.contains(KEY_USAGE_GUIDE_ACCEPTED)) {
            prefs.edit().putBoolean(
                KEY_USAGE_GUIDE_ACCEPTED,
                legacyPrefs.getBoolean(KEY_USAGE_GUIDE_ACCEPTED, false),
            ).apply()
            legacyPrefs.edit().remove(KEY_USAGE_GUIDE_ACCEPTED).apply()
        }
        return prefs.getBoolean(KEY_USAGE_GUIDE_ACCEPTED, false)
    }

    fun writeUsageGuideAccepted(accepted: Boolean) {
        prefs.edit().putBoolean(KEY_USAGE_GUIDE_ACCEPTED, accepted).apply()
        legacyPrefs.edit().remove(KEY_USAGE_GUIDE_ACCEPTED).apply()
    }

    fun readTorBridgeLines(): String {
        if (!prefs.contains(KEY_TOR_BRIDGE_LINES) && legacyPrefs.contains(KEY_TOR_BRIDGE_LINES)) {
            prefs.edit().putString(
                KEY_TOR_BRIDGE_LINES,
                legacyPrefs.getString(KEY_TOR_BRIDGE_LINES, "") ?: "",
            ).apply()
            legacyPrefs.edit().remove(KEY_TOR_BRIDGE_LINES).apply()
        }
        // Returns an empty string when nothing is stored. Migrated legacy text is returned
        // unsanitized until the next write.
        return prefs.getString(KEY_TOR_BRIDGE_LINES, "") ?: ""
    }

    fun writeTorBridgeLines(lines: String) {
        // Only sanitized text is stored, so reads after a write return at most 12 non-comment
        // lines joined by newlines.
        prefs.edit().putString(KEY_TOR_BRIDGE_LINES, sanitizeBridgeLines(lines)).apply()
        legacyPrefs.edit().remove(KEY_TOR_BRIDGE_LINES).apply()
    }

    fun readLanguageCode(): String? {
        if (!prefs.contains(KEY_LANGUAGE_CODE) && legacyPrefs.contains(KEY_LANGUAGE_CODE)) {
            prefs.edit().putString(
                KEY_LANGUAGE_CODE,
                legacyPrefs.getString(KEY_LANGUAGE_CODE, null),
            ).apply()
            legacyPrefs.edit().remove(KEY_LANGUAGE_CODE).apply()
        }
        // An empty or whitespace-only code reads as null, the same as never set, because
        // writeLanguageCode does not reject blanks.
        return prefs.getString(KEY_LANGUAGE_CODE, null)?.takeIf { it.isNotBlank() }
    }

    fun writeLanguageCode(languageCode: String) {
        prefs.edit().putString(KEY_LANGUAGE_CODE, languageCode).apply()
        legacyPrefs.edit().remove(KEY_LANGUAGE_CODE).apply()
    }

    /**
     * Limiting happens after filtering, so comments and blank lines do not count toward the limit.
     * For example, "  obfs4 a b\n# note\n\nsnowflake x " becomes "obfs4 a b\nsnowflake x".
     */
    private fun sanitizeBridgeLines(lines: String): String {
        return lines.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .take(MAX_BRIDGE_LINES)
            .joinToString("\n")
    }

    companion object {
        private const val KEY_SPEAKER_VOLUME = "speaker_volume"
        private const val KEY_USAGE_GUIDE_ACCEPTED = "usage_guide_accepted"
        private const val KEY_TOR_BRIDGE_LINES = "tor_bridge_lines"
        private const val KEY_LANGUAGE_CODE = "language_code"
        private const val MAX_BRIDGE_LINES = 12
    }
}
