/*
 * Fills the home screen's creation panel with one of two forms, chosen by isGroupComposerSelected
 * on each recomposition. The group form creates a group, takes a group ID to join, and shows how
 * many group invites are pending. The chat form takes a peer ID and creates a chat. Text fields
 * read their values from AppState and report edits through the callbacks, so the caller updates
 * the state; button presses are forwarded to their callbacks unchanged.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dratania.AppState
import app.dratania.GroupStore

internal class HomeGroupOrChatPanel(
    private val strings: AppStrings,
    private val onCreateGroup: () -> Unit,
    private val state: AppState,
    private val onGroupIdChanged: (String) -> Unit,
    private val onJoinGroup: () -> Unit,
    private val onPeerIdChanged: (String) -> Unit,
    private val onCreateChat: () -> Unit,
    private val isGroupComposerSelected: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading the MutableState here makes this composable recompose whenever the selection
        // toggles.
        val groupComposerSelected = isGroupComposerSelected.value
        if (groupComposerSelected) {
            SectionLabel(strings.ui("Группы"))
            Spacer(Modifier.height(8.dp))
            // Every "10" in the localized text is replaced; if the text contains no "10", it is
            // shown unchanged.
            Text(
                // Substitutes the group member limit into the localized text.
                strings.ui("До 10 участников. В группе только переписка, без рации.").replace("10", GroupStore.MAX_GROUP_MEMBERS.toString()),
                style = MaterialTheme.typography.bodySmall,
                color = InternalMuted,
            )
            Spacer(Modifier.height(10.dp))
            AccentButton(strings.ui("Создать группу"), onClick = onCreateGroup)
            Spacer(Modifier.height(12.dp))
            DarkTextField(state.groupIdText, onGroupIdChanged, strings.ui("ID группы"), singleLine = true)
            Spacer(Modifier.height(10.dp))
            GhostButton(strings.ui("Присоединиться к группе"), onJoinGroup)
            // The count line appears only when at least one invite is pending; for example, 3
            // invites show the label followed by ": 3".
            if (state.pendingGroupInvites.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "${strings.ui("Ожидают приглашения")}: ${state.pendingGroupInvites.size}",
                    style = MaterialTheme.typography.bodySmall,
                    color = InternalAccent,
                )
            }
        } else {
            SectionLabel(strings.ui("Новый чат"))
            Spacer(Modifier.height(8.dp))
            Text(
                strings.ui("Вставьте единый ID собеседника. Чат появится только после взаимного добавления."),
                style = MaterialTheme.typography.bodySmall,
                color = InternalMuted,
            )
            Spacer(Modifier.height(10.dp))
            DarkTextField(state.peerIdText, onPeerIdChanged, strings.ui("ID собеседника"), singleLine = true)
            Spacer(Modifier.height(14.dp))
            // Stays disabled until the peer ID field contains non-whitespace text.
            AccentButton(
                strings.ui("Создать чат"),
                enabled = state.peerIdText.isNotBlank(),
                onClick = onCreateChat,
            )
        }
    }
}
