/*
 * Runs Settings on a registered English device. It changes the secret code through its dialog,
 * including a too-short attempt, sets speaker volume with the slider, and requests an update. It
 * then returns to the notes cover, where the default code now saves a note and "panther" unlocks.
 */
package app.dratania

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.dratania.AppHarness.click
import app.dratania.AppHarness.waitForText
import app.dratania.ui.appStrings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Change the secret code through the dialog, speaker volume, app-update status. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val s = appStrings("en")

    @Before fun host() = AppHarness.installHost()

    /**
     * Replaces the dialog's new-code field, taps Save and waits for idle so the resulting message
     * can be awaited.
     */
    private fun saveInDialog(code: String) {
        rule.onNode(hasText(s.newSecretCode) and hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText(s.save).performClick()
        rule.waitForIdle()
    }

    @Test
    fun secretCodeVolumeAndUpdate() {
        AppHarness.seedRegisteredDevice("en")
        AppHarness.launch().use {
            AppHarness.unlock(rule)
            // Tor writes the status line while it comes up; let it settle first.
            waitForText(rule, s.ui("Tor подключен. Входящий onion-канал готов"), substring = true)
            click(rule, s.settingsTitle)
            click(rule, s.changeSecretCode)
            // A two-character code is refused with the minimum-length message.
            saveInDialog("ab")
            waitForText(rule, s.min3Chars)
            saveInDialog("panther")
            waitForText(rule, s.ui("Секретный код изменен."))

            // Finds the slider by its SetProgress action and sets 0.5 directly. The label must
            // then read 50%, and the store must hold 0.5 within 0.001.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            waitForText(rule, "50%")
            assertEquals(0.5f, SettingsStore(AppHarness.context).readSpeakerVolume(), 0.001f)

            click(rule, s.updateLatest)
            // The update request only reports that no update server is connected.
            waitForText(rule, s.ui("Сервер обновлений пока не подключен."))

            click(rule, s.back)
            click(rule, s.backToNotes)
            // After the change, the default code is saved as a note instead of unlocking, while
            // "panther" reaches the unlocked screen.
            AppHarness.unlock(rule)
            waitForText(rule, s.noteSaved)
            AppHarness.unlock(rule, "panther")
            waitForText(rule, s.backToNotes)
        }
    }
}
