/*
 * Builds the conversation screen as a column holding the message area and a status line, then lays
 * up to four dialogs over it, each shown while its own remembered state holds a value. Those
 * states are created here and handed to ChatScreenContent, which sets them, while the dialogs here
 * clear them again on dismiss or confirm. Call controls are gated by three flags taken from
 * AppState and matched against the selected peer, so a call with another peer never shows on this
 * screen. Every action leaves only through the callbacks, and the screen itself changes no
 * AppState.
 */
package app.dratania.ui

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.dratania.AppState
import app.dratania.GroupChat

/**
 * Chat or group screen: ChatScreenContent (its Close leaves and wipes the chat through
 * onClearMessages) plus what it opens through its flags: the confirm dialog of a pending action,
 * the group settings panel, the radio panel with hold-to-talk, and the photo preview. Saving a
 * photo writes it to the gallery; only after a successful write of an incoming direct-chat photo
 * is the peer sent a photo-saved receipt (onPhotoSaved).
 */
@Composable
internal fun ChatScreen(
    state: AppState,
    strings: AppStrings,
    groupChat: GroupChat?,
    onMessageDraftChanged: (String) -> Unit,
    onAttachPhoto: () -> Unit,
    onStatus: (String) -> Unit,
    onPhotoSaved: (String, String) -> Unit,
    onSendMessage: () -> Unit,
    onGroupMemberIdChanged: (String) -> Unit,
    onAddGroupMember: () -> Unit,
    onDeleteGroup: () -> Unit,
    onClearHistory: () -> Unit,
    onDeleteChat: () -> Unit,
    onStartCall: () -> Unit,
    onAcceptCall: () -> Unit,
    onEndCall: () -> Unit,
    onStartVoiceRecording: () -> Unit,
    onSendVoiceRecording: () -> Unit,
    onClearMessages: () -> Unit,
) {
    // The context is used later for the content resolver that writes a saved photo to the gallery.
    val context = LocalContext.current
    // The clipboard serves the Copy group ID button in the settings panel.
    val clipboard = LocalClipboardManager.current
    // The list state is hoisted here so the effect below can scroll the same list that
    // ChatScreenContent draws.
    val listState = rememberLazyListState()
    // These four states drive the overlays; they survive recomposition but reset when the screen
    // leaves composition.
    val isGroupSettingsOpen = remember { mutableStateOf(false) }
    val isRadioPanelOpen = remember { mutableStateOf(false) }
    // A non-null value shows the confirm dialog for that action, and null hides it.
    val pendingChatAction = remember { mutableStateOf<PendingChatAction?>(null) }
    // A non-null selection opens the photo preview and also carries the peer and message ids used
    // for the receipt after saving.
    val selectedPhoto = remember { mutableStateOf<PhotoPreviewSelection?>(null) }
    // Group mode is decided by a selected group id, not by groupChat being non-null, so it can
    // hold while groupChat is null; the settings panel then shows only its label, status and
    // Close.
    val isGroupChat = state.selectedGroupId != null
    // When no chat id is selected, all three call flags below are false, even while a call runs
    // with someone.
    val selectedPeerId = state.selectedChatId
    // Call flags count only for the peer of this chat.
    val hasActiveCall = selectedPeerId != null && state.activeCallPeerId == selectedPeerId
    val hasOutgoingCall = selectedPeerId != null && state.outgoingCallPeerId == selectedPeerId
    val hasIncomingCall = selectedPeerId != null && state.incomingCallPeerId == selectedPeerId
    // Keeps the newest message in view.
    LaunchedEffect(state.transientMessages.size) {
        // The effect is keyed on the list size, so it runs when the count changes, not when a
        // message is edited; with 5 messages it scrolls to index 4, and an empty list is skipped
        // because index -1 is not valid.
        if (state.transientMessages.isNotEmpty()) listState.scrollToItem(state.transientMessages.size - 1)
    }
    // weight(1f) on the inner box gives the message area all the height left over after the status
    // line.
    Column(modifier = Modifier.fillMaxSize().background(InternalBackground)) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The trailing () invokes what ChatScreenContent(...) returns; the flags passed in are
            // the same state objects that the dialogs below read and clear.
            ChatScreenContent(
                group = groupChat,
                state = state,
                focusManager = LocalFocusManager.current,
                listState = listState,
                strings = strings,
                isGroupChat = isGroupChat,
                selectedPeerId = selectedPeerId,
                onDraftChanged = onMessageDraftChanged,
                onAttachPhoto = onAttachPhoto,
                onSend = onSendMessage,
                hasActiveCall = hasActiveCall,
                hasOutgoingCall = hasOutgoingCall,
                hasIncomingCall = hasIncomingCall,
                onClose = onClearMessages,
                isGroupSettingsOpen = isGroupSettingsOpen,
                isRadioPanelOpen = isRadioPanelOpen,
                pendingChatAction = pendingChatAction,
                selectedPhoto = selectedPhoto,
            )()
        }
        // The status line sits outside the weighted box, so it stays visible below the messages.
        Box(modifier = Modifier.padding(horizontal = 22.dp).padding(bottom = 8.dp)) {
            StatusText(state.status)
        }
    }
    // Dismissing by tapping outside or pressing Cancel only clears the action, so no callback
    // runs.
    pendingChatAction.value?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingChatAction.value = null },
            title = {
                Text(
                    when (action) {
                        // The title depends on the action, and Delete is worded differently for a
                        // group, where it removes the group only from this device.
                        PendingChatAction.Clear -> strings.ui("Очистить переписку?")
                        PendingChatAction.Delete -> if (isGroupChat) strings.ui("Удалить группу с этого устройства?") else strings.ui("Удалить чат?")
                        PendingChatAction.DeleteGroupForEveryone -> strings.ui("Удалить группу для всех?")
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingChatAction.value = null
                        when (action) {
                            // The action is cleared first, then exactly one callback runs: Clear
                            // goes to onClearHistory, Delete to onDeleteChat and
                            // DeleteGroupForEveryone to onDeleteGroup.
                            PendingChatAction.Clear -> onClearHistory()
                            PendingChatAction.Delete -> onDeleteChat()
                            PendingChatAction.DeleteGroupForEveryone -> onDeleteGroup()
                        }
                    },
                ) { Text(strings.ui("Да")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingChatAction.value = null }) { Text(strings.cancel) }
            },
        )
    }
    // The panel opens whenever the flag is set, but everything past its label needs a non-null
    // groupChat.
    if (isGroupSettingsOpen.value) {
        Dialog(onDismissRequest = { isGroupSettingsOpen.value = false }) {
            InternalPanel {
                SectionLabel(strings.ui("Настройки группы"))
                if (groupChat != null) {
                    Spacer(Modifier.height(8.dp))
                    // The full id is shown in monospace rather than in compact form, so it can be
                    // read and compared exactly.
                    Text(groupChat.id, color = InternalText, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    GhostButton(strings.ui("Копировать ID группы")) {
                        // Copying uses the full group id and reports the result through onStatus.
                        clipboard.setText(AnnotatedString(groupChat.id))
                        onStatus(strings.ui("ID скопирован."))
                    }
                    // The count is the raw size of memberIds, with no de-duplication.
                    Text("${strings.ui("Участники")}: ${groupChat.memberIds.size}", color = InternalMuted, style = MaterialTheme.typography.bodySmall)
                    // Only the owner adds members or deletes the group for everyone.
                    if (groupChat.ownerId == state.account?.contactId) {
                        Spacer(Modifier.height(10.dp))
                        // The field shows state.groupMemberIdText and reports edits through
                        // onGroupMemberIdChanged, and Add stays disabled while that text is blank.
                        DarkTextField(state.groupMemberIdText, onGroupMemberIdChanged, strings.ui("ID участника"), singleLine = true)
                        Spacer(Modifier.height(8.dp))
                        AccentButton(strings.ui("Добавить участника"), enabled = state.groupMemberIdText.isNotBlank(), onClick = onAddGroupMember)
                        Spacer(Modifier.height(8.dp))
                        GhostButton(strings.ui("Удалить для всех")) {
                            // Delete for everyone closes this panel and raises the confirm dialog,
                            // so onDeleteGroup runs only after the user confirms with Yes.
                            isGroupSettingsOpen.value = false
                            pendingChatAction.value = PendingChatAction.DeleteGroupForEveryone
                        }
                    }
                }
                // The status is repeated here because the dialog covers the screen's own status
                // line.
                StatusText(state.status)
                Spacer(Modifier.height(8.dp))
                GhostButton(strings.close) { isGroupSettingsOpen.value = false }
            }
        }
    }
    if (isRadioPanelOpen.value) {
        // pointerInput(Unit) never restarts, so the press handler reads these updated states to
        // call the newest callbacks rather than the ones captured on first composition.
        val startVoice = rememberUpdatedState(onStartVoiceRecording)
        val sendVoice = rememberUpdatedState(onSendVoiceRecording)
        Dialog(onDismissRequest = { isRadioPanelOpen.value = false }) {
            InternalPanel {
                SectionLabel(strings.ui("Рация"))
                Spacer(Modifier.height(10.dp))
                // An incoming call offers Accept, and Call appears only when there is no call of
                // any kind with this peer.
                if (hasIncomingCall) {
                    Text(strings.ui("Входящий вызов"), color = InternalAccent, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    AccentButton(strings.ui("Принять"), onClick = onAcceptCall)
                } else if (!hasActiveCall && !hasOutgoingCall) {
                    AccentButton(strings.ui("Позвонить"), onClick = onStartCall)
                }
                // Hold-to-talk exists only during an active call, and the box turns red while
                // state.isRecordingVoice is true.
                if (hasActiveCall) {
                    // Press starts recording, release sends it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .background(if (state.isRecordingVoice) Color(0xFFE53935) else InternalAccent, RoundedCornerShape(12.dp))
                            .pointerInput(Unit) {
                                // startVoice runs on press, and tryAwaitRelease returns when the
                                // finger lifts or the gesture is cancelled; sendVoice runs in both
                                // cases, so a cancelled press still sends.
                                detectTapGestures(
                                    onPress = {
                                        startVoice.value()
                                        tryAwaitRelease()
                                        sendVoice.value()
                                    },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(strings.ui("Удерживайте, чтобы говорить"), color = Color(0xFF08202F))
                    }
                }
                // End is offered in any of the three call states, including an incoming call that
                // has not been answered.
                if (hasActiveCall || hasOutgoingCall || hasIncomingCall) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton(strings.ui("Завершить"), onEndCall)
                }
                StatusText(state.status)
                Spacer(Modifier.height(8.dp))
                GhostButton(strings.close) { isRadioPanelOpen.value = false }
            }
        }
    }
    selectedPhoto.value?.let { photo ->
        val bitmap = remember(photo.bytes) {
            // A thrown error or a null result from BitmapFactory gives null, and the dialog then
            // shows only a text label, though Save still writes the raw bytes.
            runCatching { BitmapFactory.decodeByteArray(photo.bytes, 0, photo.bytes.size)?.asImageBitmap() }.getOrNull()
        }
        Dialog(onDismissRequest = { selectedPhoto.value = null }) {
            InternalPanel {
                if (bitmap != null) {
                    Image(bitmap, contentDescription = strings.ui("Фото"), modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                } else {
                    Text(strings.ui("Фото"), color = InternalText)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AccentButton(strings.save) {
                        val saved = runCatching {
                            val values = ContentValues().apply {
                                // The name comes from the current time in milliseconds, so two
                                // saves in the same millisecond get the same display name.
                                put(MediaStore.Images.Media.DISPLAY_NAME, "photo_${System.currentTimeMillis()}.jpg")
                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            }
                            // insert or openOutputStream may return null; checkNotNull turns
                            // either into an exception that runCatching catches, which makes saved
                            // false.
                            val uri = checkNotNull(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
                            // The bytes are written exactly as received, with no re-encoding, and
                            // use closes the stream even when the write fails.
                            checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(photo.bytes) }
                        }.isSuccess
                        if (saved) {
                            // The receipt needs both ids to be non-null; otherwise the photo is
                            // only saved.
                            val peerId = photo.savedReceiptPeerId
                            val messageId = photo.savedReceiptMessageId
                            if (peerId != null && messageId != null) onPhotoSaved(peerId, messageId)
                            onStatus(strings.ui("Фото сохранено."))
                            // The preview closes only on success; after a failure it stays open so
                            // Save can be tried again.
                            selectedPhoto.value = null
                        } else {
                            onStatus(strings.ui("Не удалось сохранить фото."))
                        }
                    }
                    GhostButton(strings.close) { selectedPhoto.value = null }
                }
            }
        }
    }
}
