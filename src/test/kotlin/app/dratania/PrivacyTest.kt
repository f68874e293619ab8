/*
 * Checks two privacy reactions in an open chat with a TestPeer contact. First, a screen capture
 * makes the app send the peer a bare text notice. Second, leaving the foreground returns the app
 * to the notes cover and discards received messages, which do not come back after unlocking and
 * reopening the chat.
 */
package app.dratania

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import app.dratania.AppHarness.hasNode
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.compactContactId
import app.dratania.ui.textMessagePayload
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    @Test
    fun screenshotNotifiesThePeerAndHidingWipesAndLocks() {
        val account = AppHarness.seedRegisteredDevice()
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use { scenario ->
                AppHarness.unlockAndWaitForTor(rule)
                AppHarness.click(rule, compactContactId(peer.contactId))
                peer.send(account.contactId, TestPeer.appOnion()!!, textMessagePayload("peer-msg-1", "Тайное сообщение"))
                AppHarness.waitForText(rule, "Тайное сообщение")
                // Robolectric has no screen capture: call the callback MainActivity registered.
                scenario.onActivity { activity ->
                    val field = MainActivity::class.java.getDeclaredField("screenCaptureCallback").apply { isAccessible = true }
                    (field.get(activity) as Activity.ScreenCaptureCallback).onScreenCaptured()
                }
                // The notice is matched by its text, which is looked up through the same strings
                // table the app uses.
                val notice = peer.await<IncomingEvent.Text>(rule) { it.text == strings.ui("Системное уведомление: попытка скриншота.") }
                // A null messageId means the notice went out as bare text, which
                // decodeIncomingEvent turns into an id-less Text.
                assertNull(notice.messageId)
                // Hiding the app (onStop) locks it back to the notes cover and drops the messages.
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                AppHarness.waitForText(rule, strings.notesTitle)
                assertFalse(rule.hasNode("Тайное сообщение"))
                AppHarness.unlock(rule)
                AppHarness.click(rule, compactContactId(peer.contactId))
                rule.waitForIdle()
                // The Send label confirms the chat screen is open, so the missing message comes
                // from the wipe and not from being on another screen.
                assertTrue(rule.hasNode(strings.ui("Отправить")))
                assertFalse(rule.hasNode("Тайное сообщение"))
            }
        }
    }
}
