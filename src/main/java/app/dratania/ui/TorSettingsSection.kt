/*
 * Renders the Tor block of a settings column from AppState: the connection status, the onion id
 * with a copy button when one exists, buttons to check Tor and restart the incoming channel, and
 * an editor for bridge lines. Each action and each edit goes to a caller callback, and the only
 * work done here is copying the onion id to the clipboard.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dratania.AppState

@Composable
fun ColumnScope.TorSettingsSection(
    strings: AppStrings,
    state: AppState,
    onConnectTor: () -> Unit,
    onRestartIncomingChannel: () -> Unit,
    onTorBridgeLinesChanged: (String) -> Unit,
    onApplyTorBridges: () -> Unit,
    clipboard: ClipboardManager
) {
SectionLabel(strings.torNetwork)
Spacer(Modifier.height(8.dp))
Text(state.torStatus, color = InternalMuted, style = MaterialTheme.typography.bodySmall)
// The id row and its copy button appear only while torOnionId is non-null.
state.torOnionId?.let { onion ->
Spacer(Modifier.height(10.dp))
Text(
compactContactId(onion),
color = InternalText,
fontFamily = FontFamily.Monospace,
overflow = TextOverflow.Clip,
maxLines = 1,
style = MaterialTheme.typography.bodySmall
)
Spacer(Modifier.height(10.dp))
GhostButton(strings.copyOnionId) {
// The clipboard receives the raw onion string, not the compactContactId form shown above.
clipboard.setText(AnnotatedString(onion))
}
}
Spacer(Modifier.height(12.dp))
AccentButton(strings.checkTor, onClick = onConnectTor)
Spacer(Modifier.height(8.dp))
GhostButton(strings.restartIncomingChannel, onRestartIncomingChannel)
Spacer(Modifier.height(14.dp))
SectionLabel("Tor bridges")
Spacer(Modifier.height(8.dp))
Text(strings.torBridgesHelp, color = InternalMuted, style = MaterialTheme.typography.bodySmall)
Spacer(Modifier.height(8.dp))
DarkTextField(
state.torBridgeLines,
onTorBridgeLinesChanged,
strings.bridgeLines,
minLines = 3,
maxLines = 7
)
Spacer(Modifier.height(8.dp))
// One callback serves both cases, and blank input only changes the label to the disable-bridges
// text.
GhostButton(if (state.torBridgeLines.isBlank()) strings.disableBridges else strings.applyBridges, onApplyTorBridges)

}
