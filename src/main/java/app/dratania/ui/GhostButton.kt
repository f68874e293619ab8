/*
 * Draws an outlined button with a thin muted border and the inner text colour, labelled with a
 * single text.
 */
package app.dratania.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Outlined secondary-action button of the inner screens. */
@Composable
internal fun GhostButton(
    text: String,
    onClick: () -> Unit,
) {
    // onClick is passed straight through, and the button is always enabled.
    OutlinedButton(
        onClick = onClick,
        border = BorderStroke(1.dp, InternalMuted),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = InternalText),
    ) {
        Text(text)
    }
}
