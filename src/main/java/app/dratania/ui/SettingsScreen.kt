/*
 * Wraps SettingsScreenColumn in a scrolling page and keeps three pieces of remembered state for
 * the change-secret dialog: the typed text, the error line and the open flag. They are passed down
 * as MutableState objects, so the column opens the dialog by setting the flag, and the dialog
 * drawn here reads and resets the same objects. The dialog is composed after the column, outside
 * it.
 */
package app.dratania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import app.dratania.AppState

/**
 * Scrolling settings page around SettingsScreenColumn. It owns the change-secret dialog that
 * SecretLoginSettingsSection opens: a code under 3 characters (trimmed) shows min3Chars in the
 * dialog; a valid one goes to onUnlockCodeChanged and closes it.
 */
@Composable
internal fun SettingsScreen(
    state: AppState,
    strings: AppStrings,
    onClose: () -> Unit,
    onLanguageSelected: (String) -> Unit,
    onUnlockCodeChanged: (String) -> Unit,
    onSpeakerVolumeChanged: (Float) -> Unit,
    onTorBridgeLinesChanged: (String) -> Unit,
    onSaveTorBridges: () -> Unit,
    onCheckUpdate: () -> Unit,
    onTorStart: () -> Unit,
    onTorRetry: () -> Unit,
) {
    // The clipboard manager is read during composition and handed to the column as a plain value.
    val clipboard = LocalClipboardManager.current
    // remember keeps these values across recompositions but not once the screen leaves
    // composition. Reopening settings after that starts with an empty field, no error and the
    // dialog closed.
    val newSecretText = remember { mutableStateOf("") }
    val secretError = remember { mutableStateOf("") }
    val isChangeSecretOpen = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(InternalBackground).statusBarsPadding().navigationBarsPadding()
            .imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(bottom = 22.dp),
    ) {
        SettingsScreenColumn(
            state = state,
            strings = strings,
            onBack = onClose,
            onLanguageChanged = onLanguageSelected,
            onConnectTor = onTorStart,
            onRestartIncomingChannel = onTorRetry,
            onTorBridgeLinesChanged = onTorBridgeLinesChanged,
            onApplyTorBridges = onSaveTorBridges,
            clipboard = clipboard,
            newSecretText = newSecretText,
            secretError = secretError,
            isChangeSecretOpen = isChangeSecretOpen,
            onSpeakerVolumeChanged = onSpeakerVolumeChanged,
            onUpdateApp = onCheckUpdate,
        )
    }
    if (isChangeSecretOpen.value) {
        AlertDialog(
            onDismissRequest = { isChangeSecretOpen.value = false },
            title = { Text(strings.changeSecretCode) },
            text = {
                Column {
                    Text(strings.enterNewSecret)
                    // Input is cut to 64 characters, and any edit clears the previous error, so
                    // the message stays only until the user types again.
                    OutlinedTextField(
                        value = newSecretText.value,
                        onValueChange = { newSecretText.value = it.take(64); secretError.value = "" },
                        label = { Text(strings.newSecretCode) },
                        singleLine = true,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // A blank error shows nothing. min3Chars is the only error this screen ever
                    // sets.
                    if (secretError.value.isNotBlank()) {
                        Text(secretError.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val code = newSecretText.value.trim()
                        if (code.length < 3) {
                            // The check uses the trimmed length. For example, " ab " trims to
                            // "ab", length 2, and is refused. The dialog stays open and keeps the
                            // typed text.
                            secretError.value = strings.min3Chars
                        } else {
                            // The caller receives the trimmed code. The field is cleared before
                            // the dialog closes, so the next opening starts empty. Cancel and
                            // outside dismissal close without clearing, so the typed text and any
                            // error return on reopen.
                            onUnlockCodeChanged(code)
                            newSecretText.value = ""
                            isChangeSecretOpen.value = false
                        }
                    },
                ) { Text(strings.save) }
            },
            dismissButton = {
                TextButton(onClick = { isChangeSecretOpen.value = false }) { Text(strings.cancel) }
            },
        )
    }
}
