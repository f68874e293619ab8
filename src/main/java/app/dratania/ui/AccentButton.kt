/*
 * Draws a Material3 Button in the inner screens' colors: InternalAccent behind a fixed dark label
 * when enabled, and a dark gray container with InternalMuted text when disabled; onClick and
 * enabled are passed through unchanged.
 */
package app.dratania.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Filled main-action button of the inner screens. */
@Composable
internal fun AccentButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = InternalAccent,
            contentColor = Color(0xFF08202F),
            disabledContainerColor = Color(0xFF2A333C),
            disabledContentColor = InternalMuted,
        ),
    ) {
        Text(text)
    }
}
