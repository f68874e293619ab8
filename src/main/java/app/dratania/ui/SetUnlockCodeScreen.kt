/*
 * Lays out one scrolling column: a title and subtitle, a panel with two help lines, a one-line
 * field bound to state.newUnlockCodeText, a save button and the status line. Each keystroke goes
 * out through onNewUnlockCodeChanged, and the field shows only what the caller writes back into
 * state. If the caller does not update newUnlockCodeText, typing has no visible effect.
 */
package app.dratania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dratania.AppState

/**
 * Asks for the code name: the empty-note title that opens the inner app. The length check is the
 * caller's (onSaveUnlockCode).
 */
@Composable
internal fun SetUnlockCodeScreen(
    state: AppState,
    strings: AppStrings,
    onNewUnlockCodeChanged: (String) -> Unit,
    onSaveUnlockCode: () -> Unit,
) {
    // imePadding is applied before verticalScroll, so the open keyboard shrinks the scroll area
    // and the field and button can still be scrolled into view above it.
    Column(
        modifier = Modifier.fillMaxSize().background(InternalBackground).statusBarsPadding().navigationBarsPadding()
            .imePadding().verticalScroll(rememberScrollState()).padding(22.dp),
    ) {
        Text(strings.codeNameTitle, color = InternalText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(strings.codeNameSubtitle, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        InternalPanel {
            SectionLabel(strings.howItWorks)
            Spacer(Modifier.height(8.dp))
            Text(strings.codeNameHelp1, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Text(strings.codeNameHelp2, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        // Nothing is checked here. onSaveUnlockCode takes no argument, so the caller must read the
        // code from state.
        DarkTextField(state.newUnlockCodeText, onNewUnlockCodeChanged, strings.emptyNoteName, singleLine = true)
        Spacer(Modifier.height(12.dp))
        AccentButton(strings.save, onClick = onSaveUnlockCode)
        // StatusText draws nothing while status is blank, so a save error appears under the button
        // only once the caller sets it.
        StatusText(state.status)
    }
}
