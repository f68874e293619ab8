/*
 * Renders the language choice as a label and radio rows. It has no container of its own, so the
 * rows go straight into the caller's layout. The selected row is the one whose code equals
 * state.languageCode.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dratania.AppState

/** Language section of Settings: one row per SupportedAppLanguages entry; a tap switches at once. */
@Composable
internal fun SettingsLanguagePanel(
    strings: AppStrings,
    state: AppState,
    onLanguageChanged: (String) -> Unit,
) {
    SectionLabel(strings.languageSection)
    Spacer(Modifier.height(4.dp))
    SupportedAppLanguages.forEach { language ->
        val selected = state.languageCode == language.code
        Row(
            modifier = Modifier.fillMaxWidth()
                .selectable(selected = selected, onClick = { if (!selected) onLanguageChanged(language.code) })
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null, so the whole row handles the tap and acts as a single selectable
            // target instead of the radio catching it separately.
            RadioButton(
                selected = selected,
                onClick = null,
                colors = RadioButtonDefaults.colors(selectedColor = InternalAccent, unselectedColor = InternalMuted),
            )
            // The flag and the native name are joined with two spaces into one text.
            Text(
                "${language.flag}  ${language.nativeName}",
                color = InternalText,
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
