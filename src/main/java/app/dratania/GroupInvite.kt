/*
 * Pending invitation to a group, stored and normalized by GroupStore.
 */
package app.dratania

data class GroupInvite(
    val groupId: String,
    val ownerId: String,
    val memberIds: List<String>,
)
