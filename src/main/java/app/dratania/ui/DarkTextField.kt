/*
 * Wraps OutlinedTextField at full width in the inner screens' colours, passing the value, the
 * label and the line limits through unchanged.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Full-width outlined text field in the inner screens' colours. */
@Composable
internal fun DarkTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    // The field is controlled: it shows only value, so an edit appears only once the caller passes
    // the new text back in; focus is shown by InternalAccent on the border, label and cursor.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = InternalText,
            unfocusedTextColor = InternalText,
            focusedBorderColor = InternalAccent,
            unfocusedBorderColor = InternalMuted,
            focusedLabelColor = InternalAccent,
            unfocusedLabelColor = InternalMuted,
            cursorColor = InternalAccent,
        ),
    )
}
