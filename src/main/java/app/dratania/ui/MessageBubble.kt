/*
 * Draws one TransientMessage as a bubble, right-aligned for outgoing messages and left-aligned for
 * incoming ones. Inside, it stacks an optional photo thumbnail, the text and a delivery status
 * line in that order. The photo bytes are decoded here and the result is cached for each byte
 * array. Tapping the thumbnail or its placeholder hands the whole message to onOpenPhoto. The
 * border colour comes from a fixed five-colour list picked by senderColorIndex, and only incoming
 * messages get a border.
 */
package app.dratania.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.dratania.TransientMessage

/**
 * One chat message: outgoing on the right, incoming on the left. A photo shows as a thumbnail that
 * opens the preview through onOpenPhoto. Incoming group messages get a border in the sender's
 * colour (senderColorIndex).
 */
@Composable
internal fun MessageBubble(
    message: TransientMessage,
    strings: AppStrings,
    onOpenPhoto: (TransientMessage) -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // takeIf drops the index for outgoing messages, so they never get a border. The modulo wraps
    // larger values: an index of 7 gives 7 % 5 = 2, the third colour.
    val senderColor = message.senderColorIndex?.takeIf { !message.outgoing }?.let { index ->
        listOf(Color(0xFFFFB74D), Color(0xFF81C784), Color(0xFFF06292), Color(0xFFBA68C8), Color(0xFF4DD0E1))[index % 5]
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.outgoing) Arrangement.End else Arrangement.Start,
    ) {
        // The width is capped at 300.dp. The background and border are drawn on the outer shape,
        // and the padding after them keeps the content inside the outline.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(if (message.outgoing) Color(0xFF1E4A66) else Color(0xFF26303A), shape)
                .then(if (senderColor != null) Modifier.border(2.dp, senderColor, shape) else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            message.photoJpeg?.let { bytes ->
                val bitmap = remember(bytes) {
                    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
                }
                // The image and the placeholder share this modifier, so both are 160.dp and both
                // open the preview.
                val thumbnailModifier = Modifier
                    .size(160.dp)
                    .clickable { onOpenPhoto(message) }
                if (bitmap != null) {
                    Image(bitmap, contentDescription = strings.ui("Фото"), modifier = thumbnailModifier, contentScale = ContentScale.Crop)
                } else {
                    // Placeholder when the bytes do not decode; it still opens the preview.
                    Box(thumbnailModifier.background(Color(0xFF3A4652)), contentAlignment = Alignment.Center) {
                        Text(strings.ui("Фото"), color = InternalText)
                    }
                }
            }
            // Blank text is skipped, so a photo-only message shows no empty line under the
            // picture.
            if (message.text.isNotBlank()) {
                Text(message.text, color = InternalText, style = MaterialTheme.typography.bodyLarge)
            }
            // When deliveryStatus is null, no status line is drawn.
            message.deliveryStatus?.let { status ->
                Text(status, color = InternalMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
