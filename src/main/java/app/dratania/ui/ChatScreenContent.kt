/*
 * Draws one chat screen: a header with the title, a call or group-settings button and a close
 * button, then a one-line contact id, clear and delete buttons, a scrolling message list and the
 * message composer. Messages, the draft and the selected chat id are read from AppState, and the
 * other display flags come from the constructor. User actions leave either through the callback
 * parameters or by writing into MutableState holders supplied by the caller, so the caller
 * recomposes and reacts. Callers render it by calling the instance as a composable function
 * through invoke.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dratania.AppState
import app.dratania.GroupChat

/**
 * Holds only constructor inputs and keeps no state of its own; the four MutableState parameters
 * are the sole way this screen hands back panel, action and photo choices.
 */
internal class ChatScreenContent(
    private val group: GroupChat?,
    private val state: AppState,
    private val focusManager: FocusManager,
    private val listState: LazyListState,
    private val strings: AppStrings,
    private val isGroupChat: Boolean,
    private val selectedPeerId: String?,
    private val onDraftChanged: (String) -> Unit,
    private val onAttachPhoto: () -> Unit,
    private val onSend: () -> Unit,
    private val hasActiveCall: Boolean,
    private val hasOutgoingCall: Boolean,
    private val hasIncomingCall: Boolean,
    private val onClose: () -> Unit,
    private val isGroupSettingsOpen: MutableState<Boolean>,
    private val isRadioPanelOpen: MutableState<Boolean>,
    private val pendingChatAction: MutableState<PendingChatAction?>,
    private val selectedPhoto: MutableState<PhotoPreviewSelection?>
) {
  /**
   * The opt-in is needed because imeNestedScroll is marked as an experimental layout API.
   */
  @OptIn(ExperimentalLayoutApi::class)
  @Composable
  operator fun invoke() {
    // The status bar, navigation bar and keyboard insets are applied before the 22dp side padding
    // and the top and bottom padding, so that padding is measured inside the visible area.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
      .padding(horizontal = 22.dp).padding(top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
        // The title label is chosen by isGroupChat and then passed through strings.ui like every
        // other label here.
        Text(strings.ui(if (isGroupChat) "\u0413\u0440\u0443\u043f\u043f\u0430" else "\u0427\u0430\u0442"), color = InternalText,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.displaySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
          Alignment.CenterVertically) {
          // Group chats get the settings button, while direct chats get the radio button, which
          // shows as active for either an active or an outgoing call and flags incoming calls
          // separately.
          if (isGroupChat) {
            GroupSettingsButton({ isGroupSettingsOpen.value = true })
          } else {
            RadioIconButton(
            activeCall = hasActiveCall || hasOutgoingCall,
            hasIncomingCall = hasIncomingCall,
            onClick = { isRadioPanelOpen.value = true }
        )
          }
          GhostButton(strings.ui("\u0417\u0430\u043a\u0440\u044b\u0442\u044c"), onClose)
        }
      }
      Spacer(modifier = Modifier.height(8.dp))
      // Uses the group id when a group is present, otherwise the selected chat id, and falls back
      // to an empty id when both are null.
      Text(
      text = compactContactId(group?.id ?: state.selectedChatId.orEmpty()),
      color = InternalMuted,
      style = MaterialTheme.typography.bodyMedium,
      fontFamily = FontFamily.Monospace,
      maxLines = 1,
      overflow = TextOverflow.Clip
    )
      Spacer(modifier = Modifier.height(14.dp))
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement =
        Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Clear and Delete only record a PendingChatAction and do nothing else here, so whatever
        // observes pendingChatAction must carry the action out.
        GhostButton(strings.ui("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c"), { pendingChatAction.value =
          PendingChatAction.Clear })
        GhostButton(strings.ui("\u0423\u0434\u0430\u043b\u0438\u0442\u044c"), { pendingChatAction.value =
          PendingChatAction.Delete })
      }
      Spacer(modifier = Modifier.height(12.dp))
      // weight(1f) gives the list all height left between the buttons and the composer, keeping
      // the composer at the bottom; imeNestedScroll links list scrolling with the keyboard inset.
      LazyColumn(
        // Tapping the message list clears the input focus.
        modifier = Modifier.fillMaxWidth().weight(1f).imeNestedScroll().pointerInput(Unit) {
        clearFocusOnTap(focusManager) },
            state = listState,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val messages = state.transientMessages
            // A photo-open handler is built for each message from the chat kind, the selected peer
            // and the selectedPhoto holder.
            items(messages) { message ->
                MessageBubble(message, strings, photoOpenHandler(isGroupChat, selectedPeerId, selectedPhoto))
            }
        }
      Spacer(modifier = Modifier.height(10.dp))
      // Sending is enabled only for a draft with non-whitespace text, so a draft of just spaces
      // keeps it off; isProcessing is always false here.
      MessageComposer(strings = strings, draft = state.messageDraft,
        onDraftChanged = onDraftChanged, onAttachPhoto = onAttachPhoto,
          canSend = state.messageDraft.isNotBlank(), isProcessing = false, onSend = onSend)
    }
  }
}
