package app.dratania.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The last status line of an inner screen; nothing is shown while it is blank. */
@Composable
internal fun StatusText(text: String) {
    if (text.isNotBlank()) {
        Text(
            text = text,
            color = InternalAccent,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
