/*
 * Renders the speaker volume block: a label, the volume as a whole percentage and a slider bound
 * to state.speakerVolume.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dratania.AppState

@Composable
fun ColumnScope.SpeakerVolumeSettingsSection(
    strings: AppStrings,
    state: AppState,
    onSpeakerVolumeChanged: (Float) -> Unit
) {
SectionLabel(strings.speakerVolume)
Spacer(Modifier.height(8.dp))
// The value is scaled and then truncated, so 0.555 shows as 55% and the lowest value 0.20 shows as
// 20%.
Text("${(state.speakerVolume * 100).toInt()}%", color = InternalText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
// The slider moves only after the caller writes the new value back into state, and its range stops
// it below 20%.
Slider(value = state.speakerVolume, onValueChange = onSpeakerVolumeChanged, valueRange = 0.20f..1.0f)
}
