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

/**
 * Round radio button with a phone glyph in place of an icon: amber while a call is ringing in,
 * green while a call is open or being placed, grey when idle.
 */
@Composable
internal fun RadioIconButton(
    activeCall: Boolean,
    hasIncomingCall: Boolean,
    onClick: () -> Unit,
) {
    val color = when {
        hasIncomingCall -> Color(0xFFFFB300)
        activeCall -> Color(0xFF43A047)
        else -> InternalMuted
    }
    Box(
        modifier = Modifier.size(40.dp).background(color, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("☎", color = Color(0xFF0B0F14), fontSize = 20.sp)
    }
}
