/*
 * Draws a 40 dp muted circle with a dark gear glyph that calls onClick when tapped.
 */
package app.dratania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Round button with a gear glyph in place of an icon; opens the group settings panel. */
@Composable
internal fun GroupSettingsButton(onClick: () -> Unit) {
    // clickable comes after size and background, so the tap area is the whole 40 dp square, its
    // corners outside the circle included.
    Box(
        modifier = Modifier.size(40.dp).background(InternalMuted, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("⚙", color = Color(0xFF0B0F14), fontSize = 20.sp)
    }
}
