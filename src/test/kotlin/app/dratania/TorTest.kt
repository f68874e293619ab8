package app.dratania

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.dratania.AppHarness.hasNode
import app.dratania.ui.appStrings
import app.dratania.ui.compactContactId
import app.dratania.ui.torReadyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torproject.jni.TorService

/** Tor (start on unlock, check, restart, bridges) and My ID (shown and copied). */
@RunWith(RobolectricTestRunner::class)
class TorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("en")

    @Before fun host() = AppHarness.installHost()

    /** Unlocks and waits until home reports the incoming onion channel ready at 100 %; returns the onion. */
    private fun unlockUntilReady(): String {
        AppHarness.unlock(rule)
        AppHarness.waitFor(rule, 60_000) { TestPeer.appOnion() != null }
        val onion = TestPeer.appOnion()!!
        AppHarness.waitForText(rule, torReadyStatus(onion, "en") + " 100%", timeoutMs = 60_000)
        return onion
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun torStartsOnUnlockAndSettingsCheckRestartAndBridgesWork() {
        AppHarness.seedRegisteredDevice("en")
        AppHarness.launch().use {
            val ready = torReadyStatus(unlockUntilReady(), "en")
            val connected = strings.ui("Tor подключен.")
            val torrc = TorService.getTorrc(AppHarness.context)
            AppHarness.click(rule, strings.settingsTitle)
            // Opening settings clears the status line; each action puts its outcome back next to the Tor line.
            assertEquals(1, count(ready))
            AppHarness.click(rule, strings.restartIncomingChannel)
            AppHarness.waitFor(rule) { count(ready) == 2 }
            val bridge = "obfs4 127.0.0.1:9999 0123456789ABCDEF cert=x iat-mode=0"
            AppHarness.type(rule, strings.bridgeLines, bridge)
            AppHarness.click(rule, strings.applyBridges)
            AppHarness.waitFor(rule) { count(connected) == 2 }
            assertTrue(torrc.readText().contains("UseBridges 1\n"))
            assertTrue(torrc.readText().contains("Bridge $bridge\n"))
            rule.onNode(hasText(strings.bridgeLines)).performScrollTo().performTextReplacement("")
            AppHarness.click(rule, strings.disableBridges)
            AppHarness.waitFor(rule) { count(connected) == 2 }
            assertTrue(torrc.readLines().none { it.startsWith("Bridge") || it.startsWith("UseBridges") })
            assertTrue(torrc.readText().contains("HiddenServicePort 80 127.0.0.1:8787"))
            AppHarness.click(rule, strings.checkTor)
            AppHarness.waitFor(rule) { count(ready) == 2 }
        }
    }

    @Test
    fun homeShowsTheShareableIdAndCopiesIt() {
        val account = AppHarness.seedRegisteredDevice("en")
        AppHarness.launch().use {
            val id = buildShareableContactId(account.contactId, unlockUntilReady())
            assertTrue(id.startsWith("AMT1."))
            // The line shows this device's own contact id, as the peer's chat row shows it.
            assertTrue(rule.hasNode(compactContactId(account.contactId)))
            AppHarness.click(rule, strings.ui("Копировать ID"))
            AppHarness.waitForText(rule, strings.ui("ID скопирован."))
            val clipboard = AppHarness.context.getSystemService(ClipboardManager::class.java)
            assertEquals(id, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        }
    }
}
