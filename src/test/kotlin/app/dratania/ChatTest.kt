/*
 * Checks a one-to-one text exchange in the UI. The app's message goes from sent to delivered at
 * the peer, and the peer's read receipt leaves it delivered. A text from the peer then shows in
 * the open chat, and the app answers it with a read receipt for that message's ID.
 */
package app.dratania

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.dratania.AppHarness.hasNode
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.compactContactId
import app.dratania.ui.readReceiptPayload
import app.dratania.ui.textMessagePayload
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    @Test
    fun textIsDeliveredAnsweredAndReadReceipted() {
        val account = AppHarness.seedRegisteredDevice()
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use {
                AppHarness.unlockAndWaitForTor(rule)
                AppHarness.click(rule, compactContactId(peer.contactId))
                rule.onNode(hasSetTextAction()).performTextInput("Привет, тест")
                // Shown at once as sent (the clock held so the send job can't finish yet), then delivered.
                rule.mainClock.autoAdvance = false
                rule.onNodeWithText(strings.ui("Отправить")).performClick()
                // One frame is enough to render the sent label. Auto-advance is switched back on
                // straight after, so the send job can complete.
                rule.mainClock.advanceTimeByFrame()
                assertTrue(rule.hasNode(strings.ui("Отправлено")))
                rule.mainClock.autoAdvance = true
                // The peer's Text event carries the message ID that the read receipt below must
                // name; the !! requires it to be present.
                val sent = peer.await<IncomingEvent.Text>(rule) { it.text == "Привет, тест" }
                AppHarness.waitForText(rule, strings.ui("Доставлено"))
                // The peer's read receipt keeps it delivered; its text shows in the open chat and is receipted.
                peer.send(account.contactId, TestPeer.appOnion()!!, readReceiptPayload(sent.messageId!!))
                peer.send(account.contactId, TestPeer.appOnion()!!, textMessagePayload("peer-msg-1", "Ответ собеседника"))
                AppHarness.waitForText(rule, "Ответ собеседника")
                // The app replies with a receipt naming the peer's own message ID, peer-msg-1.
                peer.await<IncomingEvent.ReadReceipt>(rule) { it.messageId == "peer-msg-1" }
                assertTrue(rule.hasNode(strings.ui("Доставлено")))
                // Once receipts have gone both ways, no message is left showing the sent label.
                assertFalse(rule.hasNode(strings.ui("Отправлено")))
            }
        }
    }
}
