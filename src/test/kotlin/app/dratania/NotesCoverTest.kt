/*
 * Exercises the notes screen the app opens on. It saves, edits and deletes a note and checks both
 * the UI and NotesStore after each step. It also covers the unlock field, which opens the access
 * screen on a fresh device, saves an unknown code as a note, and opens the app for the seeded
 * code. Each test writes or seeds English before launching, so every label matches
 * appStrings("en").
 */
package app.dratania

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import app.dratania.AppHarness.click
import app.dratania.AppHarness.hasNode
import app.dratania.AppHarness.waitForText
import app.dratania.network.RelayResult
import app.dratania.ui.appStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notes cover, the secret entry and Lock. */
@RunWith(RobolectricTestRunner::class)
class NotesCoverTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val s = appStrings("en")

    @Before fun host() = AppHarness.installHost()

    /**
     * Matches an editable node that also shows the given text, so a field is located by its
     * placeholder string.
     */
    private fun replace(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    private fun notes() = NotesStore(AppHarness.context).readNotes()

    @Test
    fun writeEditDeleteAndEmptyRefused() {
        SettingsStore(AppHarness.context).writeLanguageCode("en")
        AppHarness.launch().use {
            // Saving with both fields empty is refused with a message, and nothing reaches the
            // store.
            click(rule, s.save)
            waitForText(rule, s.emptyNoteNotSaved)
            assertTrue(notes().isEmpty())
            replace(s.noteTitlePlaceholder, "Shopping")
            replace(s.noteBodyPlaceholder, "milk")
            click(rule, s.save)
            waitForText(rule, s.noteSaved)
            assertTrue(rule.hasNode("Shopping") && rule.hasNode("milk"))
            // The store must hold exactly one note with this title and body, not just show it on
            // screen.
            assertEquals(listOf("Shopping" to "milk"), notes().map { it.title to it.body })
            click(rule, s.edit)
            waitForText(rule, s.notesEditTitle)
            replace(s.noteBodyPlaceholder, "bread")
            click(rule, s.save)
            waitForText(rule, "bread")
            assertFalse(rule.hasNode("milk"))
            // After editing, the store still holds one note with the new body, so edit replaces
            // the note rather than adding a second one.
            assertEquals(listOf("Shopping" to "bread"), notes().map { it.title to it.body })
            click(rule, s.delete)
            // Deleting the only note brings back the empty-list message and empties the store.
            waitForText(rule, s.noNotes)
            assertTrue(notes().isEmpty())
        }
    }

    @Test
    fun nopeOpensInviteOnFreshDevice() {
        SettingsStore(AppHarness.context).writeLanguageCode("en")
        AppHarness.launch().use {
            // With no seeded account, "Nope" leads to the access screen, and no note is saved.
            AppHarness.unlock(rule, "Nope")
            waitForText(rule, s.accessTitle)
            assertTrue(notes().isEmpty())
        }
    }

    @Test
    fun codeUnlocksWrongCodeIsANoteAndLockWipes() {
        val account = AppHarness.seedRegisteredDevice("en")
        TestPeer().use { peer ->
            ChatStore(AppHarness.context).addChatId(peer.contactId)
            AppHarness.launch().use {
                // "lion" is not the seeded device's code, so it is kept as a note titled "lion"
                // instead of unlocking.
                AppHarness.unlock(rule, "lion")
                waitForText(rule, s.noteSaved)
                assertEquals(listOf("lion"), notes().map { it.title })
                AppHarness.unlock(rule)
                waitForText(rule, s.backToNotes)
                // The peer sends only after the incoming channel reports ready, so the relay has
                // an onion to reach.
                waitForText(rule, s.ui("Tor подключен. Входящий onion-канал готов"), substring = true)
                assertEquals(RelayResult.Accepted, peer.send(account.contactId, TestPeer.appOnion()!!, "hello"))
                // A "1" appears once the message arrives. After going back to notes and unlocking
                // again it is gone, which is the wipe the test name refers to.
                waitForText(rule, "1")
                click(rule, s.backToNotes)
                waitForText(rule, s.notesTitle)
                AppHarness.unlock(rule)
                waitForText(rule, s.backToNotes)
                assertFalse(rule.hasNode("1"))
            }
        }
    }
}
