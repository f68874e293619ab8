package app.dratania.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Heading of one section inside an inner screen or panel. */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = InternalText,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}
