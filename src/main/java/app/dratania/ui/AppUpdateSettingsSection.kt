/*
 * Renders the app-update block of a settings column: a section label, muted help text and an
 * accent button that passes the tap straight to the caller's onUpdateApp callback.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AppUpdateSettingsSection(
    strings: AppStrings,
    onUpdateApp: () -> Unit
) {
SectionLabel(strings.appUpdate)
Spacer(Modifier.height(8.dp))
Text(strings.appUpdateHelp, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
Spacer(Modifier.height(12.dp))
// The section does no update work itself; it only forwards the tap.
AccentButton(strings.updateLatest, onClick = onUpdateApp)
}
