/*
 * Lists SupportedAppLanguages as single-choice rows and keeps the pick in local saveable state.
 * The chosen code goes to onLanguageSelected only when Continue is pressed. Picking a row reports
 * nothing, so switching rows has no effect outside this screen. Every text comes from the strings
 * passed in, so the screen shows whatever language that object already holds.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * First-run language choice: one row per SupportedAppLanguages entry (flag and native name);
 * Continue reports the chosen code and stays off until a row is picked.
 */
@Composable
internal fun LanguageSelectionScreen(
    strings: AppStrings,
    onLanguageSelected: (String) -> Unit,
) {
    // rememberSaveable keeps the pick across rotation and activity recreation. null means nothing
    // has been chosen yet, and that is what keeps Continue disabled.
    val selectedCode = rememberSaveable { mutableStateOf<String?>(null) }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(24.dp),
        ) {
            Text(strings.languageTitle, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(strings.languageSubtitle, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            // The whole row is the selectable target, so tapping the name works as well as tapping
            // the radio. Rows are matched by code, so two entries with the same code would show as
            // selected together.
            SupportedAppLanguages.forEach { language ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .selectable(selected = selectedCode.value == language.code, onClick = { selectedCode.value = language.code })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null makes the RadioButton display only, so a tap is handled once
                    // by the row's selectable.
                    RadioButton(selected = selectedCode.value == language.code, onClick = null)
                    Text("${language.flag}  ${language.nativeName}", modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The let skips the callback while nothing is chosen. Otherwise the callback receives
            // exactly the stored code.
            Button(
                onClick = { selectedCode.value?.let(onLanguageSelected) },
                enabled = selectedCode.value != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(strings.languageContinue)
            }
        }
    }
}
