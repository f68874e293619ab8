/*
 * Draws one full-width clickable row: an optional bold waiting count, then the compact id filling
 * the rest of the line.
 */
package app.dratania.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One tappable chat or group line of HomeScreen; waitingCount > 0 shows how many messages wait. */
@Composable
internal fun HomeListRow(
    compactId: String,
    waitingCount: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A count of zero or less shows nothing; a positive one is printed as a plain number, such
        // as 3.
        if (waitingCount > 0) {
            Text("$waitingCount", color = InternalAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 8.dp))
        }
        // weight(1f) gives the id the space left after the count, and the trailing () invokes what
        // CompactPeerIdText(compactId) returns.
        Box(modifier = Modifier.weight(1f)) {
            CompactPeerIdText(compactId)()
        }
    }
}
