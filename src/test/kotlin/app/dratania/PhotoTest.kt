/*
 * Checks photo exchange in both directions in an open chat with a TestPeer contact. Outgoing: a
 * large JPEG with an injected APP1 segment is returned from the GetContent picker. The bytes the
 * peer receives must have a 1280-pixel longer side and must not contain the injected text.
 * Incoming: the peer sends a small JPEG, which the app read-receipts. Saving it from the viewer
 * dialog must write the exact bytes to the registered gallery output stream and send a photo-saved
 * receipt.
 */
package app.dratania

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.compactContactId
import app.dratania.ui.photoPayload
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    /**
     * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90. The output starts
     * with the two-byte SOI marker that the picked image is spliced after.
     */
    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test
    fun pickedPhotoIsReencodedSentAndAReceivedOneSavedWithReceipt() {
        val account = AppHarness.seedRegisteredDevice()
        // A camera-sized JPEG carrying an EXIF block right after SOI.
        val plain = jpeg(2000, 1000)
        val exif = "Exif\u0000\u0000GPS-SECRET-48.85N".toByteArray()
        // Inserts an APP1 segment after SOI: marker FF E1, then a two-byte big-endian length that
        // counts itself plus the payload. The high length byte is fixed at 0 and the low one is
        // toByte, so the payload must stay at 253 bytes or fewer.
        val picked = plain.copyOfRange(0, 2) + byteArrayOf(0xFF.toByte(), 0xE1.toByte(), 0, (exif.size + 2).toByte()) + exif + plain.copyOfRange(2, plain.size)
        val pickedUri = Uri.parse("content://test.photos/picked/1")
        val resolver = shadowOf(AppHarness.context.contentResolver)
        // The shadow resolver serves the picked bytes for this Uri. The gallery stream captures
        // whatever the app writes when Save is tapped.
        resolver.registerInputStreamSupplier(pickedUri) { ByteArrayInputStream(picked) }
        val gallery = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery)
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use { scenario ->
                AppHarness.unlockAndWaitForTor(rule)
                AppHarness.click(rule, compactContactId(peer.contactId))
                // Several nodes can carry the Photo text, so the first match is clicked.
                rule.onAllNodesWithText(strings.ui("Фото"))[0].performClick()
                // The GetContent picker is answered as the system picker would.
                scenario.onActivity { activity ->
                    val request = shadowOf(activity).nextStartedActivityForResult
                    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(pickedUri))
                }
                val sent = peer.await<IncomingEvent.Photo>(rule)
                val bitmap = BitmapFactory.decodeByteArray(sent.bytes, 0, sent.bytes.size)
                // The 2000x1000 input must come out with its longer side exactly 1280.
                assertEquals(1280, maxOf(bitmap.width, bitmap.height))
                // ISO-8859-1 maps each byte to one char, so any surviving copy of the injected
                // text would be found.
                assertFalse(String(sent.bytes, Charsets.ISO_8859_1).contains("GPS-SECRET"))
                AppHarness.waitForText(rule, strings.ui("Доставлено"))

                // The peer's photo shows in the open chat; Save writes it to the gallery and receipts it.
                val incoming = jpeg(64, 48)
                peer.send(account.contactId, TestPeer.appOnion()!!, photoPayload("peer-photo-1", incoming))
                // Shown in the open chat (and read-receipted); the list keeps the newest in view.
                peer.await<IncomingEvent.ReadReceipt>(rule) { it.messageId == "peer-photo-1" }
                // The list keeps the newest photo in view, so after idle the last node with the
                // Photo description is the incoming one.
                rule.waitForIdle()
                rule.onAllNodesWithContentDescription(strings.ui("Фото")).onLast().performClick()
                // hasAnyAncestor(isDialog()) limits the match to the Save button inside the opened
                // viewer dialog.
                rule.onNode(hasText(strings.save) and hasAnyAncestor(isDialog())).performClick()
                peer.await<IncomingEvent.PhotoSavedReceipt>(rule) { it.messageId == "peer-photo-1" }
                // Save must write the received JPEG byte for byte, whereas the outgoing path
                // re-encodes.
                assertArrayEquals(incoming, gallery.toByteArray())
                assertTrue(AppHarness.run { rule.hasNode(strings.ui("Фото сохранено.")) })
            }
        }
    }
}
