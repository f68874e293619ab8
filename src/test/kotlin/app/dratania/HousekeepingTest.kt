/*
 * Covers the two ways a chat is wiped through the UI. Locally, clear and delete each ask for
 * confirmation and notify the peer. Delete also removes the chat ID and, after some delay, the
 * peer's stored onion. Remotely, a clear marker from the peer empties the open chat, and closing
 * that chat sends a chat-left event while the chat stays listed.
 */
package app.dratania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.dratania.AppHarness.hasNode
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.compactContactId
import app.dratania.ui.textMessagePayload
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    /** Opens the peer's chat once Tor is up and lets the peer send [text] into it. */
    private fun openChatWithMessage(account: LocalAccount, peer: TestPeer, text: String) {
        // Tor has to be up before the peer can reach the app's onion. Waiting for the text
        // confirms the open chat received it.
        AppHarness.unlockAndWaitForTor(rule)
        AppHarness.click(rule, compactContactId(peer.contactId))
        peer.send(account.contactId, TestPeer.appOnion()!!, textMessagePayload("peer-msg-1", text))
        AppHarness.waitForText(rule, text)
    }

    /**
     * Taps the localized form of a UI label.
     */
    private fun tap(text: String) = rule.onNodeWithText(strings.ui(text)).performClick()

    @Test
    fun clearThenDeleteTellThePeer() {
        val account = AppHarness.seedRegisteredDevice()
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use {
                openChatWithMessage(account, peer, "Старое сообщение")
                tap("Очистить")
                AppHarness.waitForText(rule, strings.ui("Очистить переписку?"))
                tap("Да")
                peer.await<IncomingEvent.ClearChat>(rule)
                assertFalse(rule.hasNode("Старое сообщение"))
                tap("Удалить")
                AppHarness.waitForText(rule, strings.ui("Удалить чат?"))
                tap("Да")
                peer.await<IncomingEvent.DeleteChat>(rule)
                AppHarness.waitForText(rule, strings.ui("Чат удален. Этот ID можно добавить заново взаимной заявкой."))
                assertFalse(rule.hasNode(compactContactId(peer.contactId)))
                assertFalse(ChatStore(AppHarness.context).readChatIds().contains(peer.contactId))
                // The onion is removed some time after the delete, so this polls instead of
                // checking once.
                AppHarness.waitFor(rule) { ContactAddressStore(AppHarness.context).readOnionId(peer.contactId) == null }
            }
        }
    }

    @Test
    fun peerClearWipesTheOpenChatAndCloseSendsChatLeft() {
        val account = AppHarness.seedRegisteredDevice()
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use {
                openChatWithMessage(account, peer, "Старое сообщение")
                // A raw clear-chat marker string is sent as the whole payload, without any payload
                // builder.
                peer.send(account.contactId, TestPeer.appOnion()!!, "__DRATANIA_CLEAR_CHAT_V1__")
                AppHarness.waitForText(rule, strings.ui("Собеседник очистил переписку."))
                assertFalse(rule.hasNode("Старое сообщение"))
                tap("Закрыть")
                // Leaving the open chat is reported to the peer.
                peer.await<IncomingEvent.ChatLeft>(rule)
                // Back on home, the chat itself stays.
                AppHarness.waitForText(rule, compactContactId(peer.contactId))
            }
        }
    }
}
