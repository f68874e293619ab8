package app.dratania

/**
 * Групповой чат. [ownerId] — владелец. [memberIds] — участники; после нормализации включают
 * владельца, не больше 10.
 */
data class GroupChat(
    val id: String,
    val ownerId: String,
    val memberIds: List<String>,
)
