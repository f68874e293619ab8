/*
 * Runs a first launch through the language picker, then a relaunch into Settings that switches to
 * Ukrainian. After each choice it checks three things: the code held by SettingsStore, which
 * NotesIcon launcher alias is enabled, and the appStrings table the screen text now comes from.
 */
package app.dratania

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.dratania.AppHarness.click
import app.dratania.AppHarness.hasNode
import app.dratania.AppHarness.waitForText
import app.dratania.ui.appStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language is stored, the launcher alias follows it, and the UI speaks it (first run and Settings). */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun host() = AppHarness.installHost()

    /**
     * Checks all five aliases. The named one must be explicitly ENABLED and every other one
     * explicitly DISABLED, so an alias left in PackageManager's default state also fails. For
     * example, assertAlias("Uk") expects NotesIconUk enabled and NotesIconDefault, Ru, En and Zh
     * disabled.
     */
    private fun assertAlias(enabled: String) {
        val pm = AppHarness.context.packageManager
        for (alias in listOf("Default", "Ru", "En", "Uk", "Zh")) {
            val state = pm.getComponentEnabledSetting(ComponentName(AppHarness.context, "app.dratania.NotesIcon$alias"))
            val expected = if (alias == enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals("NotesIcon$alias", expected, state)
        }
    }

    @Test
    fun firstRunChoiceAndSettingsSwitch() {
        AppHarness.launch().use {
            click(rule, "English", substring = true)
            // The picker's Continue button carries the appStrings(null) text, even after English
            // has been tapped.
            click(rule, appStrings(null).languageContinue)
            waitForText(rule, appStrings("en").notesTitle)
            assertEquals("en", SettingsStore(AppHarness.context).readLanguageCode())
            assertAlias("En")
        }
        // Seeding a registered English device lets the second launch unlock past the notes cover
        // into Settings.
        AppHarness.seedRegisteredDevice("en")
        AppHarness.launch().use {
            AppHarness.unlock(rule)
            val en = appStrings("en")
            click(rule, en.settingsTitle)
            click(rule, "Українська", substring = true)
            val uk = appStrings("uk")
            waitForText(rule, uk.languageSection)
            assertEquals("uk", SettingsStore(AppHarness.context).readLanguageCode())
            assertAlias("Uk")
            click(rule, uk.back)
            // The Russian source string serves as a key. The test waits for its Ukrainian
            // rendering, checks that the English rendering is gone, and checks that the Ukrainian
            // text differs from the key. Together these show the chat screen re-rendered in
            // Ukrainian rather than keeping English or the raw source text.
            waitForText(rule, uk.ui("Новый чат"))
            assertFalse(rule.hasNode(en.ui("Новый чат")))
            assertFalse(uk.ui("Новый чат") == "Новый чат")
        }
    }
}
