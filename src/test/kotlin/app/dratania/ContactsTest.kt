/*
 * Exercises the mutual contact handshake through the UI. The app sends a request to the peer's
 * AMT1 ID, and three invalid targets are refused, each with its own message. The peer's accept
 * then turns the pending request into a stored chat that opens at once. The stores are checked
 * afterwards, so both the screen and persistence are confirmed.
 */
package app.dratania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.contactAcceptPayload
import androidx.compose.ui.test.performTextClearance
import app.dratania.AppHarness.hasNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    @Test
    fun mutualRequestOpensTheChatOnBothSides() {
        val account = AppHarness.seedRegisteredDevice()
        TestPeer().use { peer ->
            AppHarness.launch().use {
                AppHarness.unlockAndWaitForTor(rule)
                AppHarness.type(rule, strings.ui("ID собеседника"), peer.shareableId)
                AppHarness.click(rule, strings.ui("Создать чат"))
                val request = peer.await<IncomingEvent.ContactRequest>(rule)
                // The request carries the app's onion so that the peer can answer it.
                assertEquals(TestPeer.appOnion(), request.onionId)
                // The first item the peer received is keyed by the sender's contact ID.
                assertEquals(account.contactId, peer.received.first().first)
                // A repeated request, the own ID and a plain (non-AMT1) ID are refused.
                for ((id, reason) in listOf(
                    peer.shareableId to "Запрос к этому ID уже создавался. Повторная отправка заблокирована.",
                    buildShareableContactId(account.contactId, TestPeer.appOnion()) to "Нельзя открыть чат с самим собой.",
                    peer.contactId to "Нужен новый AMT1 ID с onion-адресом. Обычные ID запрещены.",
                )) {
                    // Each case is one refused target: a repeat of the still-pending request, the
                    // app's own ID built with its own onion, and a plain contact ID without an
                    // onion.
                    AppHarness.type(rule, strings.ui("ID собеседника"), id)
                    AppHarness.click(rule, strings.ui("Создать чат"))
                    AppHarness.waitForText(rule, strings.ui(reason))
                    // The field is cleared after each case so the next ID goes into an empty
                    // field.
                    rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextClearance()
                }
                // The peer adds the app back: its accept matches the pending request.
                assertEquals(app.dratania.network.RelayResult.Accepted, peer.send(account.contactId, request.onionId!!, contactAcceptPayload(peer.onion)))
                AppHarness.waitFor(rule) { ChatStore(AppHarness.context).readChatIds().contains(peer.contactId) }
                // The chat opens: the composer replaces the home screen.
                AppHarness.waitForText(rule, strings.ui("Отправить"))
                assertFalse(rule.hasNode(strings.ui("Мой ID")))
                // Completing the handshake removes the peer from the outgoing pending IDs.
                assertTrue(ContactHandshakeStore(AppHarness.context).readOutgoingPendingIds().isEmpty())
            }
        }
    }
}
