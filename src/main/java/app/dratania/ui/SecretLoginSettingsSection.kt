/*
 * Renders the secret-login block of a settings column. Its only action opens the change-secret
 * flow by writing to three MutableState holders that the caller owns and reads elsewhere.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.SecretLoginSettingsSection(
    strings: AppStrings,
    newSecretText: MutableState<String>,
    secretError: MutableState<String>,
    isChangeSecretOpen: MutableState<Boolean>
) {
SectionLabel(strings.secretLogin)
Spacer(Modifier.height(8.dp))
Text(strings.secretLoginHelp, color = InternalMuted, style = MaterialTheme.typography.bodyMedium)
Spacer(Modifier.height(12.dp))
// Both text states are cleared before the open flag is set, so reopening never shows the previous
// attempt's input or error.
AccentButton(strings.changeSecretCode) { newSecretText.value = ""; secretError.value = ""; isChangeSecretOpen.value = true }
}
