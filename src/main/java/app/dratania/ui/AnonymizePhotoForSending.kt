package app.dratania.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the picked image, scales it down and encodes it again as JPEG. A re-encode keeps only
 * pixels, so EXIF data (location, device, time) never leaves the phone. The quality, and then the
 * size, shrink until the JPEG fits one envelope even after Base64. Null when the image can't be
 * read or decoded.
 */
internal suspend fun anonymizePhotoForSending(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    // 640 KiB of JPEG is about 854 KiB of Base64, well under the 2 MiB envelope limit.
    val maxJpegBytes = 640 * 1024
    runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        // Power-of-two subsampling while decoding keeps memory low for camera-sized images.
        var sampleSize = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1280) sampleSize *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return@runCatching null
        var result: ByteArray? = null
        for (longestSide in intArrayOf(1280, 960, 640)) {
            val scale = minOf(1f, longestSide.toFloat() / max(decoded.width, decoded.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    max(1, (decoded.width * scale).toInt()),
                    max(1, (decoded.height * scale).toInt()),
                    true,
                )
            } else {
                decoded
            }
            for (quality in intArrayOf(85, 70, 55, 40)) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() in 1..maxJpegBytes) {
                    result = out.toByteArray()
                    break
                }
            }
            if (scaled !== decoded) scaled.recycle()
            if (result != null) break
        }
        decoded.recycle()
        result
    }.getOrNull()
}
