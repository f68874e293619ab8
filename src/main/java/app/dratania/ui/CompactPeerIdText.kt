/*
 * Shows a compact peer ID as a single monospace line that fills the available width.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow

internal class CompactPeerIdText(private val compactPeerId: String) {
    @Composable
    operator fun invoke() {
        // With maxLines 1 and Clip, an ID wider than the row is cut off at the edge, with no
        // ellipsis and no wrapping.
        Text(
            text = compactPeerId,
            modifier = Modifier.fillMaxWidth(),
            color = InternalText,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
