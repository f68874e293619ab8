/*
 * Shows the user's own ID on the home screen with a button that copies it. The compact form is
 * displayed on one clipped monospace line. The copy action puts the full deviceId on the clipboard
 * and then passes a localized confirmation to onStatusChanged. All visible labels go through
 * strings.ui.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class HomeDeviceIdPanel(
    private val strings: AppStrings,
    private val compactDeviceId: String,
    private val deviceId: String,
    private val clipboard: ClipboardManager,
    private val onStatusChanged: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SectionLabel(strings.ui("Мой ID"))
        Spacer(Modifier.height(4.dp))
        Text(
            text = compactDeviceId,
            color = InternalText,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        // Remembered against all four captured values, so the click lambda is recreated only when
        // one of them changes.
        AccentButton(
            text = strings.ui("Копировать ID"),
            enabled = deviceId.isNotBlank(),
            onClick = remember(clipboard, deviceId, onStatusChanged, strings) {
                {
                    // Copies the full ID, not the shortened compactDeviceId shown above.
                    clipboard.setText(AnnotatedString(deviceId))
                    onStatusChanged(strings.ui("ID скопирован."))
                }
            },
        )
        Spacer(Modifier.height(6.dp))
        Text(
            strings.ui("Скопируйте этот ID и отправьте его собеседнику, чтобы начать с ним чат."),
            style = MaterialTheme.typography.bodySmall,
            color = InternalMuted,
        )
    }
}
