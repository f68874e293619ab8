package app.dratania

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dratania.stubs.RootRegistrar
import app.dratania.stubs.StandInKeyStoreProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The tests' host part: brings up the stand-ins, seeds the stores through the app's own classes,
 * launches MainActivity and waits while real threads (Tor stand-in, inbox, network) run.
 */
object AppHarness {
    const val CODE = "tiger"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun installHost() {
        StandInKeyStoreProvider.install()
        RootRegistrar.start()
    }

    /** A registered, unlocked-ready device: account, code name and guide done, language chosen. */
    fun seedRegisteredDevice(language: String = "ru"): LocalAccount {
        SettingsStore(context).writeLanguageCode(language)
        val bridge = bestAvailableSecureCoreBridge(context)
        val created = bridge.createAccountFromInvite(RootRegistrar.mintInvite()) as AccountCreateResult.Created
        bridge.persistAccount(created.account, created.secretKeyB64)
        UnlockStore(context).writeUnlockCode(CODE)
        SettingsStore(context).writeUsageGuideAccepted(true)
        return created.account
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Lets background threads run while the paused main looper and the compose clock advance. */
    fun waitFor(rule: ComposeTestRule, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Effects' delays (e.g. the inbox loop) run on the compose test clock.
            rule.mainClock.advanceTimeBy(100)
        }
    }

    fun waitForText(rule: ComposeTestRule, text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
        waitFor(rule, timeoutMs) { rule.hasNode(text, substring) }

    fun SemanticsNodeInteractionsProvider.hasNode(text: String, substring: Boolean = false): Boolean =
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun click(rule: ComposeTestRule, text: String, substring: Boolean = false) {
        rule.onAllNodesWithText(text, substring = substring)[0].performScrollTo().performClick()
    }

    fun type(rule: ComposeTestRule, label: String, text: String) {
        rule.onNode(hasText(label)).performScrollTo().performTextInput(text)
    }

    /** The secret entry: an empty note titled with the code, saved. */
    fun unlock(rule: ComposeTestRule, code: String = CODE) {
        val strings = app.dratania.ui.appStrings(SettingsStore(context).readLanguageCode())
        type(rule, strings.noteTitlePlaceholder, code)
        click(rule, strings.save)
        rule.waitForIdle()
    }

    /** Unlocks a registered device and waits until its Tor stand-in published the onion (100 %). */
    fun unlockAndWaitForTor(rule: ComposeTestRule) {
        unlock(rule)
        waitFor(rule) { TestPeer.appOnion() != null }
        waitForText(rule, "100", substring = true)
    }
}
