package app.dratania.ui

/**
 * Shortens a long ID to its head and tail for one-line display; short IDs stay as they are.
 * Copy actions always use the full ID.
 */
internal fun compactContactId(value: String): String {
    val trimmed = value.trim()
    return if (trimmed.length <= 24) trimmed else "${trimmed.take(12)}…${trimmed.takeLast(8)}"
}
