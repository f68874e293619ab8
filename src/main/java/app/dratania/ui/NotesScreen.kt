/*
 * Renders the notes editor and the saved-notes list from AppState and keeps no state of its own.
 * Every edit, save, new, edit and delete action goes out through a callback. The editor heading
 * follows editingNoteId: a non-null id shows the edit title. Edit passes the whole MaskNote to its
 * callback, while Delete passes only the note's id. The list is sorted again by updatedAtMillis on
 * each recomposition.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dratania.AppState
import app.dratania.MaskNote

/**
 * The notes cover: an editor (title, text, Save, New) above the saved notes, newest first, each
 * with Edit and Delete. It uses the default theme and nothing of the inner screens.
 */
@Composable
internal fun NotesScreen(
    state: AppState,
    strings: AppStrings,
    onNoteTitleChanged: (String) -> Unit,
    onNoteBodyChanged: (String) -> Unit,
    onNewNote: () -> Unit,
    onEditNote: (MaskNote) -> Unit,
    onDeleteNote: (String) -> Unit,
    onSaveNote: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            Text(strings.notesTitle, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                if (state.editingNoteId != null) strings.notesEditTitle else strings.notesNewTitle,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(strings.notesHint, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // The title field is a single line. The body field below starts at four lines and has
            // no maximum, so it keeps growing as text is added.
            OutlinedTextField(
                value = state.noteTitleText,
                onValueChange = onNoteTitleChanged,
                label = { Text(strings.noteTitlePlaceholder) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = state.noteBodyText,
                onValueChange = onNoteBodyChanged,
                label = { Text(strings.noteBodyPlaceholder) },
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save and New pass no values, so what they act on has to come from AppState, not
                // from these fields.
                Button(onClick = onSaveNote) { Text(strings.save) }
                OutlinedButton(onClick = onNewNote) { Text(strings.notesNewTitle) }
            }
            // The status line is drawn only when it is not blank, so an empty status takes no
            // space.
            if (state.status.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(state.status, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(20.dp))
            Text(strings.savedNotes, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // For an empty list only this message shows, and the forEach below draws nothing.
            if (state.notes.isEmpty()) {
                Text(strings.noNotes, style = MaterialTheme.typography.bodyMedium)
            }
            // sortedByDescending returns a new list and leaves state.notes in its own order. Notes
            // with equal times keep their relative order because the sort is stable. A note
            // updated at 200 is listed before one at 100.
            state.notes.sortedByDescending { it.updatedAtMillis }.forEach { note ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // A blank title shows untitledNote on the card only; the note itself keeps
                        // its blank title.
                        Text(note.title.ifBlank { strings.untitledNote }, fontWeight = FontWeight.SemiBold)
                        if (note.body.isNotBlank()) {
                            // The body preview is cut to three lines with an ellipsis. A blank
                            // body adds no line at all.
                            Text(note.body, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        }
                        Row {
                            TextButton(onClick = { onEditNote(note) }) { Text(strings.edit) }
                            TextButton(onClick = { onDeleteNote(note.id) }) { Text(strings.delete) }
                        }
                    }
                }
            }
        }
    }
}
