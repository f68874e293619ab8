/*
 * Converts between a contact id plus an onion address and one shareable token. The pair is written
 * as a JSON object, encoded as UTF-8 bytes in URL-safe Base64 without padding or line breaks, and
 * prefixed with "AMT1.". Parsing reverses these steps. It also accepts any text without the prefix
 * as a bare contact id with no onion address.
 */
package app.dratania

import android.util.Base64
import org.json.JSONObject

fun buildShareableContactId(contactId: String, onionId: String?): String {
    val normalizedContactId = contactId.trim()
    val normalizedOnionId = onionId?.trim().orEmpty()
    // Both parts are required; if either is blank, the result is an empty string, not null.
    if (normalizedContactId.isEmpty() || normalizedOnionId.isEmpty()) {
        return ""
    }
    val json = JSONObject()
        .put("contactId", normalizedContactId)
        .put("onionId", normalizedOnionId)
        .toString()
    val encoded = Base64.encodeToString(
        json.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )
    return "AMT1.$encoded"
}

fun parseShareableContactId(value: String): ParsedContactId? {
    val normalized = value.trim()
    if (normalized.isEmpty()) {
        return null
    }
    // Text without the prefix is passed through trimmed, as a contact id only.
    if (!normalized.startsWith("AMT1.")) {
        return ParsedContactId(contactId = normalized, onionId = null)
    }
    // A Base64 or JSON failure inside this block turns into null.
    return runCatching {
        val encoded = normalized.removePrefix("AMT1.")
        val json = String(
            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            Charsets.UTF_8
        )
        val payload = JSONObject(json)
        val contactId = payload.optString("contactId").trim()
        // An onion value not ending in ".onion" becomes null while the contact id is still
        // returned; an empty contact id makes the whole result null.
        val onionId = payload.optString("onionId").trim().takeIf { it.endsWith(".onion") }
        ParsedContactId(contactId = contactId, onionId = onionId).takeIf { it.contactId.isNotEmpty() }
    }.getOrNull()
}
