/*
 * Presents a fixed explanation: a heading, a panel with the same two help texts
 * SetUnlockCodeScreen shows, and one button whose tap goes straight to onAccept. It reads no
 * AppState and keeps no state, so everything shown comes from strings.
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

/** Shown once after the code name is set: how the notes cover opens the inner app. */
@Composable
internal fun UsageGuideScreen(
    strings: AppStrings,
    onAccept: () -> Unit,
) {
    // The screen has no text field, and unlike SetUnlockCodeScreen no imePadding is applied. The
    // column scrolls so long translated help texts stay reachable.
    Column(
        modifier = Modifier.fillMaxSize().background(InternalBackground).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(22.dp),
    ) {
        Text(strings.howItWorks, color = InternalText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        InternalPanel {
            // The first help line is drawn in InternalText and the second in InternalMuted.
            // SetUnlockCodeScreen draws both lines in InternalMuted.
            Text(strings.codeNameHelp1, color = InternalText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Text(strings.codeNameHelp2, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        // The button reuses the languageContinue label. The screen offers no other action and no
        // way back.
        AccentButton(strings.languageContinue, onClick = onAccept)
    }
}
