/*
 * Persists all notes as one JSON array string in encrypted preferences and migrates any copy left
 * in an older plain preferences file. Every read parses the whole array. upsertNote and removeNote
 * each read the full list, change it, rewrite all of it and return the new list sorted newest
 * first.
 */
package app.dratania

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray
import org.json.JSONObject

class NotesStore(context: Context) {
    private val appContext: Context = context.applicationContext

    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val prefs = EncryptedSharedPreferences.create(
        "notes_mask_secure",
        masterKeyAlias,
        appContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private val legacyPrefs =
        appContext.getSharedPreferences("notes_mask", Context.MODE_PRIVATE)

    fun readNotes(): List<MaskNote> {
        val encoded = readRawNotes()
        if (encoded.isBlank()) {
            return emptyList()
        }
        // Stored text that cannot be parsed is treated as having no notes.
        val array = runCatching { JSONArray(encoded) }.getOrNull() ?: return emptyList()
        val notes = mutableListOf<MaskNote>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id")
            // Entries without a non-blank id are dropped, since id is what upsert and remove match
            // on.
            if (id.isBlank()) continue
            notes.add(
                MaskNote(
                    id = id,
                    title = item.optString("title").ifBlank { "Без названия" },
                    body = item.optString("body"),
                    updatedAtMillis = item.optLong("updatedAtMillis", 0L),
                )
            )
        }
        return notes.sortedByDescending { it.updatedAtMillis }
    }

    fun upsertNote(note: MaskNote): List<MaskNote> {
        // An existing note with the same id is replaced, and the new note goes first so the stable
        // sort keeps it ahead of equal timestamps. For example, upserting a@200 over a@100 and
        // b@150 gives [a@200, b@150].
        val updated = (listOf(note) + readNotes().filterNot { it.id == note.id })
            .sortedByDescending { it.updatedAtMillis }
        writeNotes(updated)
        return updated
    }

    fun removeNote(noteId: String): List<MaskNote> {
        val remaining = readNotes().filterNot { it.id == noteId }
        writeNotes(remaining)
        return remaining
    }

    private fun writeNotes(notes: List<MaskNote>) {
        val array = JSONArray()
        notes.forEach { note ->
            array.put(
                JSONObject()
                    .put("id", note.id)
                    .put("title", note.title)
                    .put("body", note.body)
                    .put("updatedAtMillis", note.updatedAtMillis)
            )
        }
        prefs.edit().putString(KEY_NOTES, array.toString()).apply()
        // Clearing the legacy key on every write keeps the plain copy from lingering as a
        // fallback.
        legacyPrefs.edit().remove(KEY_NOTES).apply()
    }

    // Falls back to the old unencrypted prefs and moves their notes into the encrypted store.
    private fun readRawNotes(): String {
        val encrypted = prefs.getString(KEY_NOTES, null)
        if (!encrypted.isNullOrBlank()) {
            return encrypted
        }

        // This is reached only when the encrypted value is missing or blank. A non-blank legacy
        // value is copied into the encrypted store, removed from the plain file and returned for
        // this read.
        val legacy = legacyPrefs.getString(KEY_NOTES, null).orEmpty()
        if (legacy.isNotBlank()) {
            prefs.edit().putString(KEY_NOTES, legacy).apply()
            legacyPrefs.edit().remove(KEY_NOTES).apply()
        }
        return legacy
    }

    companion object {
        private const val KEY_NOTES = "notes"
    }
}
