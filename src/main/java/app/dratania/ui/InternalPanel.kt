/*
 * Wraps one section's content in a full-width column with a rounded dark card behind it and an
 * inner padding. Callers pass a ColumnScope lambda, so the children stack vertically inside the
 * card.
 */
package app.dratania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Full-width rounded card that groups one section of an inner screen. */
@Composable
internal fun InternalPanel(content: @Composable ColumnScope.() -> Unit) {
    // The background comes before padding, so the 16.dp inset lies inside the card colour instead
    // of around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1A222B), RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}
