/*
 * Shows a title, a subtitle, an invite field, a create button and the status line, all read from
 * AppState. Edits to the code go out through onInviteCodeChanged and the button goes out through
 * onSubmitInvite. The field starts at three lines and grows to six. Only isNetworkBusy changes how
 * the button looks and whether it works.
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
 * Account creation from a one-time Root invite. While the request runs (isNetworkBusy) the button
 * is off and reads "creating".
 */
@Composable
internal fun InviteScreen(
    state: AppState,
    strings: AppStrings,
    onInviteCodeChanged: (String) -> Unit,
    onSubmitInvite: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(InternalBackground).statusBarsPadding().navigationBarsPadding()
            .imePadding().verticalScroll(rememberScrollState()).padding(22.dp),
    ) {
        Text(strings.accessTitle, color = InternalText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(strings.accessSubtitle, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // The field shows state.inviteText, so typed text appears only after onInviteCodeChanged
        // has written it back into AppState.
        DarkTextField(state.inviteText, onInviteCodeChanged, strings.rootInvite, minLines = 3, maxLines = 6)
        Spacer(Modifier.height(12.dp))
        // The label and the enabled flag read the same isNetworkBusy value, so the "creating"
        // label and the disabled button always change together.
        AccentButton(
            if (state.isNetworkBusy) strings.creating else strings.createAccount,
            enabled = !state.isNetworkBusy,
            onClick = onSubmitInvite,
        )
        StatusText(state.status)
    }
}
