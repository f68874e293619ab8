package app.dratania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.dratania.AppHarness.hasNode
import app.dratania.ui.appStrings
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun host() = AppHarness.installHost()

    @Test
    fun firstRunShowsLanguageChoiceThenNotesCover() {
        AppHarness.launch().use {
            rule.waitForIdle()
            assertTrue(rule.hasNode(appStrings(null).languageTitle))
            AppHarness.click(rule, "English", substring = true)
            AppHarness.click(rule, appStrings(null).languageContinue)
            AppHarness.waitForText(rule, appStrings("en").notesTitle)
        }
        AppHarness.launch().use {
            rule.waitForIdle()
            assertTrue(rule.hasNode(appStrings("en").notesTitle))
        }
    }
}
