/*
 * One stored note; updatedAtMillis orders notes newest first in NotesStore.
 */
package app.dratania

data class MaskNote(
    val id: String,
    val title: String,
    val body: String,
    val updatedAtMillis: Long,
)
