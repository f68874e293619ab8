/*
 * Builds the settings screen as a vertical stack inside a caller's Column: a header row, then five
 * InternalPanel cards separated by spacers, and a status line at the end. It keeps no state of its
 * own. It hands AppState, the strings and the callbacks down to each section. The three
 * secret-change MutableStates are passed through unchanged, so the caller owns them.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dratania.AppState

@Composable
internal fun ColumnScope.SettingsScreenColumn(
    state: AppState,
    strings: AppStrings,
    onBack: () -> Unit,
    onLanguageChanged: (String) -> Unit,
    onConnectTor: () -> Unit,
    onRestartIncomingChannel: () -> Unit,
    onTorBridgeLinesChanged: (String) -> Unit,
    onApplyTorBridges: () -> Unit,
    clipboard: ClipboardManager,
    newSecretText: MutableState<String>,
    secretError: MutableState<String>,
    isChangeSecretOpen: MutableState<Boolean>,
    onSpeakerVolumeChanged: (Float) -> Unit,
    onUpdateApp: () -> Unit
) {
    Spacer(Modifier.height(22.dp))
    // fillMaxWidth gives the row the full width, so SpaceBetween can push the title to the left
    // edge and the back button to the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = strings.settingsTitle,
            color = InternalText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.displaySmall
        )
        GhostButton(strings.back, onBack)
    }
    Spacer(Modifier.height(18.dp))
    InternalPanel {
        SettingsLanguagePanel(strings, state, onLanguageChanged)
    }
    Spacer(Modifier.height(14.dp))
    InternalPanel {
        TorSettingsSection(
            strings = strings,
            state = state,
            onConnectTor = onConnectTor,
            onRestartIncomingChannel = onRestartIncomingChannel,
            onTorBridgeLinesChanged = onTorBridgeLinesChanged,
            onApplyTorBridges = onApplyTorBridges,
            clipboard = clipboard
        )
    }
    Spacer(Modifier.height(14.dp))
    InternalPanel {
        // This section is the only one given mutable holders instead of callbacks, and it gets no
        // AppState.
        SecretLoginSettingsSection(
            strings = strings,
            newSecretText = newSecretText,
            secretError = secretError,
            isChangeSecretOpen = isChangeSecretOpen
        )
    }
    Spacer(Modifier.height(14.dp))
    InternalPanel {
        SpeakerVolumeSettingsSection(strings, state, onSpeakerVolumeChanged)
    }
    Spacer(Modifier.height(14.dp))
    InternalPanel {
        AppUpdateSettingsSection(strings, onUpdateApp)
    }
    // Comes after every panel, so the status from state is shown at the bottom of the column.
    StatusText(state.status)
}
