/*
 * Runs both group roles through the UI with one peer. As owner, the app creates a group, copies
 * its ID, adds the peer, exchanges a text and deletes the group for everyone. As member, it
 * receives the peer's invite, lists it as pending and joins by typing the group ID. GroupStore is
 * read directly to check that each screen action reached storage.
 */
package app.dratania

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.dratania.AppHarness.hasNode
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.groupInvitePayload
import app.dratania.ui.groupTextPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    /**
     * Scopes a match to dialogs, so the settings dialog's buttons are not confused with nodes of
     * the same label behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun ownerInvitesTalksAndDeletesGroupThenJoinsAPeersGroup() {
        val account = AppHarness.seedRegisteredDevice()
        val groups = GroupStore(AppHarness.context)
        TestPeer().use { peer ->
            AppHarness.launch().use {
                AppHarness.unlockAndWaitForTor(rule)
                val send = { payload: String -> peer.send(account.contactId, TestPeer.appOnion()!!, payload) }
                AppHarness.click(rule, strings.ui("Группы"))
                AppHarness.click(rule, strings.ui("Создать группу"))
                AppHarness.waitForText(rule, strings.ui("Группа создана. Скопируйте ID группы и отправьте участникам."))
                // single() fails unless exactly one group exists after creation.
                val groupId = groups.readGroups().single().id
                // Settings show the ID and copy it; the owner adds the peer by its AMT1 ID.
                rule.onNodeWithText("⚙").performClick()
                inDialog(groupId).assertExists()
                inDialog(strings.ui("Копировать ID группы")).performClick()
                val clipboard = AppHarness.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                assertEquals(groupId, clipboard.primaryClip!!.getItemAt(0).text.toString())
                // The only text field inside the settings dialog takes the new member's ID.
                rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(peer.shareableId)
                inDialog(strings.ui("Добавить участника")).performClick()
                val invite = peer.await<IncomingEvent.GroupInviteReceived>(rule).invite
                assertEquals(groupId, invite.groupId)
                // Member order is the owner first, then the added peer.
                assertEquals(listOf(account.contactId, peer.contactId), invite.memberIds)
                inDialog(strings.close).performClick()
                // A group text reaches the only other member; the member's text shows in the open group.
                rule.onNode(hasSetTextAction()).performTextInput("Всем привет")
                rule.onNodeWithText(strings.ui("Отправить")).performClick()
                assertEquals(groupId, peer.await<IncomingEvent.GroupText>(rule) { it.text == "Всем привет" }.groupId)
                // The counter reads one delivery out of one other member.
                AppHarness.waitForText(rule, strings.ui("Доставлено") + " 1/1")
                // The peer's onion travels with the text, along with the peer's own message ID.
                send(groupTextPayload(groupId, "peer-g-1", "Ответ участника", peer.onion))
                AppHarness.waitForText(rule, "Ответ участника")
                // Delete for everyone: the member is told and the group is gone here.
                rule.onNodeWithText("⚙").performClick()
                inDialog(strings.ui("Удалить для всех")).performClick()
                inDialog(strings.ui("Да")).performClick()
                // Confirming the delete sends a GroupDelete to the member and empties the local
                // store.
                assertEquals(groupId, peer.await<IncomingEvent.GroupDelete>(rule).groupId)
                assertTrue(groups.readGroups().isEmpty())

                // Member side: the peer's own group invites the app, which joins it by the group ID.
                val peerGroup = "AMG1." + "0123456789abcdef".repeat(2)
                // The invite names the peer as owner and both sides as members, and maps the peer
                // to its onion.
                send(groupInvitePayload(GroupInvite(peerGroup, peer.contactId, listOf(peer.contactId, account.contactId)), mapOf(peer.contactId to peer.onion)))
                AppHarness.waitForText(rule, strings.ui("Получено приглашение в группу."))
                AppHarness.click(rule, strings.ui("Группы"))
                assertTrue(rule.hasNode(strings.ui("Ожидают приглашения") + ": 1"))
                AppHarness.type(rule, strings.ui("ID группы"), peerGroup)
                AppHarness.click(rule, strings.ui("Присоединиться к группе"))
                AppHarness.waitForText(rule, strings.ui("Вы присоединились к группе."))
                // After joining, the stored group keeps the peer as owner, and the pending invite
                // is used up.
                assertEquals(peer.contactId, groups.readGroup(peerGroup)!!.ownerId)
                assertTrue(groups.readInvites().isEmpty())
            }
        }
    }
}
