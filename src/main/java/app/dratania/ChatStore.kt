/*
 * Persists the ordered list of chat peer ids as one JSON array string in an encrypted preferences
 * file. Each add or remove reads the whole list, changes it, writes it back and returns the new
 * list.
 */
package app.dratania

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray

class ChatStore(context: Context) {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val prefs = EncryptedSharedPreferences.create(
        "dratania_chats",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun readChatIds(): List<String> {
        val raw = prefs.getString(KEY_CHAT_IDS, null) ?: return emptyList()
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                // Entries are trimmed and blank ones are dropped, so stored whitespace never turns
                // into an id.
                val id = array.optString(index).trim()
                if (id.isNotEmpty()) add(id)
            }
        }
    }

    fun addChatId(peerId: String): List<String> {
        val normalized = peerId.trim()
        if (normalized.isEmpty()) return readChatIds()
        // distinct keeps the first occurrence, so re-adding an existing id leaves its position
        // unchanged; for example, [a, b] plus a stays [a, b].
        val updated = (readChatIds() + normalized).distinct()
        writeChatIds(updated)
        return updated
    }

    fun removeChatId(peerId: String): List<String> {
        val normalized = peerId.trim()
        // The list is written back even when no entry matched.
        val updated = readChatIds().filterNot { it == normalized }
        writeChatIds(updated)
        return updated
    }

    private fun writeChatIds(chatIds: List<String>) {
        val array = JSONArray()
        chatIds.forEach { array.put(it) }
        prefs.edit().putString(KEY_CHAT_IDS, array.toString()).apply()
    }

    private companion object {
        const val KEY_CHAT_IDS = "chat_ids"
    }
}
