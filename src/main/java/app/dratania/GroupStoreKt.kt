@file:JvmName("GroupStoreKt")

package app.dratania

import java.util.Locale
import java.util.UUID

fun buildShareableGroupId(): String = "AMG1." + UUID.randomUUID().toString().replace("-", "")

/**
 * Bare 32-hex UUIDs get the prefix and are lowercased; the result must be 20 to 80 characters.
 */
fun parseShareableGroupId(value: String): String? {
    val trimmed = value.trim()
    val normalized = when {
        trimmed.startsWith("AMG1.") -> trimmed
        trimmed.length == 32 && trimmed.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' } -> "AMG1." + trimmed.lowercase(Locale.ROOT)
        else -> trimmed
    }
    return normalized.takeIf { it.startsWith("AMG1.") && it.length in 20..80 }
}
