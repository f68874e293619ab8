/*
 * Walks a fresh account that has no unlock code through its first unlock. Any code opens the
 * code-name form, and a two-letter name is refused. A four-character name is then stored as the
 * unlock code and the guide is accepted. Finally, that code opens settings from the notes screen.
 */
package app.dratania

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import app.dratania.AppHarness.click
import app.dratania.AppHarness.waitForText
import app.dratania.stubs.RootRegistrar
import app.dratania.ui.appStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A registered device without a code sets its code name, accepts the guide, and the code unlocks. */
@RunWith(RobolectricTestRunner::class)
class CodeNameTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val s = appStrings("en")

    @Before fun host() = AppHarness.installHost()

    /** An account only: no code name, guide not accepted. */
    private fun seedAccountOnly() {
        // English is written first so that the app shows the same strings as the en table used for
        // matching.
        SettingsStore(AppHarness.context).writeLanguageCode("en")
        val bridge = bestAvailableSecureCoreBridge(AppHarness.context)
        // The cast fails the test if the invite does not yield a created account.
        val created = bridge.createAccountFromInvite(RootRegistrar.mintInvite()) as AccountCreateResult.Created
        bridge.persistAccount(created.account, created.secretKeyB64)
    }

    @Test
    fun setCodeNameThenGuideThenCodeUnlocks() {
        seedAccountOnly()
        AppHarness.launch().use {
            // No code is configured yet, so even this wrong code leads to the code-name screen.
            AppHarness.unlock(rule, "Nope")
            waitForText(rule, s.codeNameTitle)
            // Tor comes up once unlocked and writes the status line; let it settle first.
            waitForText(rule, s.ui("Tor подключен. Входящий onion-канал готов"), substring = true)
            val field = rule.onNode(hasText(s.emptyNoteName) and hasSetTextAction())
            field.performTextReplacement("ab")
            click(rule, s.save)
            // Two characters trigger the minimum-length message, and nothing is stored as the
            // unlock code.
            waitForText(rule, s.min3Chars)
            assertFalse(UnlockStore(AppHarness.context).isUnlockCodeConfigured)
            field.performTextReplacement("owl7")
            click(rule, s.save)
            waitForText(rule, s.languageContinue)
            // The saved code name is the code that unlocks the app.
            assertTrue(UnlockStore(AppHarness.context).verifyUnlockCode("owl7"))
            click(rule, s.languageContinue)
            waitForText(rule, s.ui("Готово. Можно начинать общаться."))
            assertTrue(SettingsStore(AppHarness.context).readUsageGuideAccepted())
            click(rule, s.backToNotes)
            waitForText(rule, s.notesTitle)
            // From the notes screen, the new code leads to settings.
            AppHarness.unlock(rule, "owl7")
            waitForText(rule, s.settingsTitle)
        }
    }
}
