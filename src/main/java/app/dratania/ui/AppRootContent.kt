/*
 * Routes the whole app UI from one MutableState<AppState>. invoke picks a single screen from the
 * language, lock, registration, unlock-code, usage-guide, settings and selection flags, and wires
 * each screen callback to a handler in the companion object. Handlers read stateHolder.value,
 * write the persistent stores they need, and assign a copied state, which makes Compose redraw.
 * Network work such as Tor start, contact handshakes, and message, call and voice delivery is
 * launched on the shared coroutineScope and never awaited. The lock, clear and delete handlers
 * pass the messages they drop to wipeMessages first.
 */
package app.dratania.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeResult
import app.dratania.ContactHandshakeStore
import app.dratania.GroupStore
import app.dratania.LauncherLabelManager
import app.dratania.MaskNote
import app.dratania.NotesStore
import app.dratania.SecureCoreBridge
import app.dratania.SettingsStore
import app.dratania.TransientMessage
import app.dratania.UnlockStore
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.DirectOnionTransport
import app.dratania.network.LocalOnionInbox
import app.dratania.network.RelayClient
import app.dratania.network.TorState
import app.dratania.parseShareableContactId
import app.dratania.parseShareableGroupId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every dependency the screens need, so the composable body only chooses a screen and
 * forwards callbacks. stateHolder is the single source of truth: callbacks replace its value with
 * a copy and never mutate it in place. The two activity-result launchers are created outside and
 * are only launched here. The picked photo or the permission answer is delivered to their own
 * result callbacks, not to any handler in this class.
 */
internal class AppRootContent(
    private val settingsStore: SettingsStore,
    private val context: Context,
    private val notesStore: NotesStore,
    private val unlockStore: UnlockStore,
    private val coroutineScope: CoroutineScope,
    private val torRuntime: AndroidTorRuntime,
    private val localOnionInbox: LocalOnionInbox,
    private val directOnionTransport: DirectOnionTransport,
    private val secureCore: SecureCoreBridge,
    private val contactAddressStore: ContactAddressStore,
    private val contactHandshakeStore: ContactHandshakeStore,
    private val chatStore: ChatStore,
    private val groupStore: GroupStore,
    private val pushToTalkAudio: PushToTalkAudio,
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val rootRegistrationClient: RelayClient,
    private val stateHolder: MutableState<AppState>,
) {
    /**
     * Reads stateHolder.value once per composition. Because stateHolder is a Compose MutableState,
     * any assignment to it schedules a recomposition, and the when below is evaluated again. The
     * branch order is the gate order: language first, then lock, then unlock-code setup, then the
     * usage guide, then the main screens. The invite screen is the fallback for a state that is
     * unlocked but not registered.
     */
    @Composable
    operator fun invoke() {
            val state = stateHolder.value
            // Strings are rebuilt from the stored language on each composition. appStrings is also
            // called with a null code, so the language picker has labels before any language is
            // chosen.
            val strings = appStrings(state.languageCode)
            when {
                // First run with no language: the choice is persisted and passed to
                // LauncherLabelManager before state changes, so the stored code and the launcher
                // label already agree when the next screen appears. Setting languageCode makes
                // this branch false on the next composition, and the empty status drops any
                // earlier message.
                state.languageCode == null -> {
                    LanguageSelectionScreen(
                        strings = strings,
                        onLanguageSelected = { code ->
                            settingsStore.writeLanguageCode(code)
                            LauncherLabelManager.applyLanguage(context.applicationContext, code)
                            stateHolder.value = stateHolder.value.copy(
                                status = "",
                                languageCode = code,
                            )
                        },
                    )
                }
                // While locked, only the notes screen is reachable, whatever the registration
                // state, because this branch comes before every registration check. Edits to the
                // title or body clear the status, so an old save or delete message does not
                // linger. onNewNote clears editingNoteId, so the next save creates a note with a
                // fresh id instead of overwriting the one last edited. onEditNote loads the note
                // and its id, so saving replaces it.
                !state.isUnlocked -> {
                    NotesScreen(
                        state = state,
                        strings = strings,
                        onNoteTitleChanged = { value -> stateHolder.value = stateHolder.value.copy(status = "", noteTitleText = value) },
                        onNoteBodyChanged = { value -> stateHolder.value = stateHolder.value.copy(status = "", noteBodyText = value) },
                        onNewNote = {
                            stateHolder.value = stateHolder.value.copy(
                                status = "",
                                noteTitleText = "",
                                noteBodyText = "",
                                editingNoteId = null,
                            )
                        },
                        onEditNote = { note ->
                            stateHolder.value = stateHolder.value.copy(
                                status = "",
                                noteTitleText = note.title,
                                noteBodyText = note.body,
                                editingNoteId = note.id,
                            )
                        },
                        onDeleteNote = { noteId ->
                            onNoteDeleted(
                                notesStore = notesStore,
                                strings = strings,
                                stateHolder = stateHolder,
                                noteId = noteId,
                            )
                        },
                        onSaveNote = {
                            onNoteSaved(
                                notesStore = notesStore,
                                strings = strings,
                                stateHolder = stateHolder,
                                unlockStore = unlockStore,
                            )
                        },
                    )
                }
                // Reached only when the app is unlocked and registered but no code is set. The
                // field is capped at 64 characters as the user types: pasting 70 characters keeps
                // the first 64. The minimum length of three trimmed characters is checked only
                // when the code is saved, in onSetUnlockCode.
                state.isRegistered && !state.unlockCodeConfigured -> {
                    SetUnlockCodeScreen(
                        state = state,
                        strings = strings,
                        onNewUnlockCodeChanged = { newCode ->
                            stateHolder.value = stateHolder.value.copy(
                                status = "",
                                newUnlockCodeText = newCode.take(64),
                            )
                        },
                        onSaveUnlockCode = {
                            onSetUnlockCode(
                                strings = strings,
                                unlockStore = unlockStore,
                                stateHolder = stateHolder,
                            )
                        },
                    )
                }
                // onSetUnlockCode resets usageGuideAccepted to false, so this branch follows right
                // after a code is saved. onAcceptUsageGuide sets it true and stores it, which
                // moves on to the main screens.
                state.isRegistered && state.unlockCodeConfigured && !state.usageGuideAccepted -> {
                    UsageGuideScreen(
                        strings = strings,
                        onAccept = {
                            onAcceptUsageGuide(
                                settingsStore = settingsStore,
                                strings = strings,
                                stateHolder = stateHolder,
                            )
                        },
                    )
                }
                // Main area, reachable only once registered, with a code configured and the guide
                // accepted. Settings take priority over any selection, and an open chat or group
                // takes priority over the home list.
                state.isRegistered -> {
                    when {
                        state.isSettingsOpen -> {
                            // Unlike the first-run picker, the settings language change sets a
                            // confirmation status. That status comes from appStrings(code), so it
                            // appears in the newly chosen language; strings still holds the
                            // previous one. Volume is stored before state changes. Bridge lines
                            // are capped at 2,000 characters while typing but are only stored and
                            // applied by onTorBridgesSaved. The update check only posts a status.
                            // Start and retry lead to different Tor routines.
                            SettingsScreen(
                                state = state,
                                strings = strings,
                                onClose = {
                                    stateHolder.value = stateHolder.value.copy(status = "", isSettingsOpen = false)
                                },
                                onLanguageSelected = { code ->
                                    settingsStore.writeLanguageCode(code)
                                    LauncherLabelManager.applyLanguage(context.applicationContext, code)
                                    stateHolder.value = stateHolder.value.copy(
                                        status = appStrings(code).languageSettingsChanged,
                                        languageCode = code,
                                    )
                                },
                                onUnlockCodeChanged = { code ->
                                    onUnlockCodeChanged(
                                        unlockStore = unlockStore,
                                        strings = strings,
                                        stateHolder = stateHolder,
                                        code = code,
                                    )
                                },
                                onSpeakerVolumeChanged = { volume ->
                                    settingsStore.writeSpeakerVolume(volume)
                                    stateHolder.value = stateHolder.value.copy(
                                        speakerVolume = volume,
                                    )
                                },
                                onTorBridgeLinesChanged = { lines ->
                                    stateHolder.value = stateHolder.value.copy(
                                        status = "",
                                        torBridgeLines = lines.take(2_000),
                                    )
                                },
                                onSaveTorBridges = {
                                    onTorBridgesSaved(
                                        settingsStore = settingsStore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        torRuntime = torRuntime,
                                        localOnionInbox = localOnionInbox,
                                    )
                                },
                                onCheckUpdate = {
                                    onUpdateServerUnavailable(
                                        strings = strings,
                                        stateHolder = stateHolder,
                                    )
                                },
                                onTorStart = {
                                    onTorStart(
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        torRuntime = torRuntime,
                                        localOnionInbox = localOnionInbox,
                                        directOnionTransport = directOnionTransport,
                                    )
                                },
                                onTorRetry = {
                                    onTorRestart(
                                        localOnionInbox = localOnionInbox,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        torRuntime = torRuntime,
                                        directOnionTransport = directOnionTransport,
                                    )
                                },
                            )
                        }
                        // A chat or a group is open. Each handler here that selects one of them
                        // also clears the other, so at most one id is normally set.
                        state.selectedChatId != null || state.selectedGroupId != null -> {
                            // Looked up by id on each composition. The result is null for a
                            // one-to-one chat, or when the selected group id no longer matches any
                            // entry in groupChats, and ChatScreen receives that null as it is.
                            val selectedGroupChat = state.groupChats.firstOrNull { it.id == stateHolder.value.selectedGroupId }
                            // The draft is stored untrimmed; trimming happens only in
                            // onSendMessage. The member-id field is trimmed on every keystroke.
                            // The photo picker is launched with an image MIME filter, and its
                            // result does not return through these callbacks. onStatus lets the
                            // screen post a status without touching any other field. Every other
                            // callback forwards the injected dependencies to a companion handler.
                            ChatScreen(
                                state = state,
                                strings = strings,
                                groupChat = selectedGroupChat,
                                onMessageDraftChanged = { value -> stateHolder.value = stateHolder.value.copy(messageDraft = value) },
                                onAttachPhoto = { photoPickerLauncher.launch("image/*") },
                                onStatus = { status -> stateHolder.value = stateHolder.value.copy(status = status) },
                                onPhotoSaved = { peerId, messageId ->
                                    onPhotoSaved(
                                        secureCore = secureCore,
                                        coroutineScope = coroutineScope,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                        targetPeerId = peerId,
                                        messageId = messageId,
                                    )
                                },
                                onSendMessage = {
                                    onSendMessage(
                                        torRuntime = torRuntime,
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onGroupMemberIdChanged = { value ->
                                    stateHolder.value = stateHolder.value.copy(status = "", groupMemberIdText = value.trim())
                                },
                                onAddGroupMember = {
                                    onAddGroupMember(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        contactAddressStore = contactAddressStore,
                                        groupStore = groupStore,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                    )
                                },
                                onDeleteGroup = {
                                    onDeleteGroup(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        groupStore = groupStore,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onClearHistory = {
                                    onClearHistory(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onDeleteChat = {
                                    onDeleteChatOrGroup(
                                        secureCore = secureCore,
                                        groupStore = groupStore,
                                        strings = strings,
                                        chatStore = chatStore,
                                        contactHandshakeStore = contactHandshakeStore,
                                        contactAddressStore = contactAddressStore,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                    )
                                },
                                onStartCall = {
                                    onStartCall(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onAcceptCall = {
                                    onAcceptCall(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onEndCall = {
                                    onEndCallWithAudio(
                                        secureCore = secureCore,
                                        pushToTalkAudio = pushToTalkAudio,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onStartVoiceRecording = {
                                    onStartVoice(
                                        context = context,
                                        pushToTalkAudio = pushToTalkAudio,
                                        microphonePermissionLauncher = microphonePermissionLauncher,
                                        strings = strings,
                                        stateHolder = stateHolder,
                                    )
                                },
                                onSendVoiceRecording = {
                                    onVoiceSend(
                                        secureCore = secureCore,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        pushToTalkAudio = pushToTalkAudio,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                                onClearMessages = {
                                    onClearMessages(
                                        secureCore = secureCore,
                                        pushToTalkAudio = pushToTalkAudio,
                                        strings = strings,
                                        coroutineScope = coroutineScope,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                            )
                        }
                        else -> {
                            // The peer-id and group-id fields are trimmed on every keystroke, so a
                            // pasted id with spaces or a trailing newline is stored clean before
                            // any parse. onOpenGroup works inline: it moves the group's queued
                            // pendingMessages into transientMessages and removes that key, so
                            // queued messages appear once and are not kept twice. It also resets
                            // the busy flag and torWarmupPercent; onPeerSelected leaves the warmup
                            // percent untouched.
                            HomeScreen(
                                state = state,
                                strings = strings,
                                onStatus = { status -> stateHolder.value = stateHolder.value.copy(status = status) },
                                onPeerIdChanged = { value ->
                                    stateHolder.value = stateHolder.value.copy(status = "", peerIdText = value.trim())
                                },
                                onGroupIdChanged = { value ->
                                    stateHolder.value = stateHolder.value.copy(status = "", groupIdText = value.trim())
                                },
                                onAddPeer = {
                                    onAddContact(
                                        secureCore = secureCore,
                                        strings = strings,
                                        contactAddressStore = contactAddressStore,
                                        coroutineScope = coroutineScope,
                                        directOnionTransport = directOnionTransport,
                                        contactHandshakeStore = contactHandshakeStore,
                                        chatStore = chatStore,
                                        stateHolder = stateHolder,
                                    )
                                },
                                onCreateGroup = {
                                    onCreateGroup(
                                        groupStore = groupStore,
                                        strings = strings,
                                        stateHolder = stateHolder,
                                    )
                                },
                                onJoinGroup = {
                                    onJoinGroup(
                                        strings = strings,
                                        groupStore = groupStore,
                                        stateHolder = stateHolder,
                                    )
                                },
                                onOpenSettings = { stateHolder.value = stateHolder.value.copy(status = "", isSettingsOpen = true) },
                                onOpenPeer = { peerId ->
                                    onPeerSelected(
                                        secureCore = secureCore,
                                        coroutineScope = coroutineScope,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                        stateHolder = stateHolder,
                                        peerId = peerId,
                                    )
                                },
                                onOpenGroup = { groupId ->
                                    val pending = stateHolder.value.pendingMessages[groupId].orEmpty()
                                    stateHolder.value = stateHolder.value.copy(
                                        status = "",
                                        groupMemberIdText = "",
                                        selectedChatId = null,
                                        selectedGroupId = groupId,
                                        messageDraft = "",
                                        isNetworkBusy = false,
                                        transientMessages = pending,
                                        pendingMessages = stateHolder.value.pendingMessages - groupId,
                                        torWarmupPercent = null,
                                    )
                                },
                                onLock = {
                                    onLockApp(
                                        secureCore = secureCore,
                                        coroutineScope = coroutineScope,
                                        pushToTalkAudio = pushToTalkAudio,
                                        stateHolder = stateHolder,
                                        directOnionTransport = directOnionTransport,
                                        contactAddressStore = contactAddressStore,
                                    )
                                },
                            )
                        }
                    }
                }
                else -> {
                    // Fallback when the app is unlocked but not registered. The invite text is
                    // kept exactly as typed, without trimming. onCreateAccount itself never reads
                    // inviteText; only the launched job receives the stateHolder.
                    InviteScreen(
                        state = state,
                        strings = strings,
                        onInviteCodeChanged = { value -> stateHolder.value = stateHolder.value.copy(inviteText = value, status = "") },
                        onSubmitInvite = {
                            onCreateAccount(
                                strings = strings,
                                coroutineScope = coroutineScope,
                                stateHolder = stateHolder,
                                secureCore = secureCore,
                                rootRegistrationClient = rootRegistrationClient,
                                chatStore = chatStore,
                                contactHandshakeStore = contactHandshakeStore,
                            )
                        },
                    )
                }
            }
    }

    /**
     * Handlers are plain functions that take every dependency as a parameter, so they hold no
     * reference to the composable instance. Those marked internal can also be called from
     * elsewhere in the module. Most of them read stateHolder.value, update stores, and then assign
     * one copied state. Network calls are launched on coroutineScope and are not awaited, so each
     * handler returns at once.
     */
    internal companion object {
        /**
         * The store returns the full remaining list, which replaces state.notes; the id is not
         * removed locally. The editor is cleared only when it holds the deleted note. For example,
         * deleting note B while editing A keeps A's title, body and id in place.
         */
        private fun onNoteDeleted(
            notesStore: NotesStore,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
            noteId: String,
        ) {
            val savedNotes = notesStore.removeNote(noteId = noteId)
            // Every stateHolder.value read inside copy still sees the old state, because the
            // assignment happens only after copy returns. The same holds for every copy-and-assign
            // in the handlers below.
            stateHolder.value = stateHolder.value.copy(
                notes = savedNotes,
                noteTitleText = if (stateHolder.value.editingNoteId == noteId) "" else stateHolder.value.noteTitleText,
                noteBodyText = if (stateHolder.value.editingNoteId == noteId) "" else stateHolder.value.noteBodyText,
                editingNoteId = if (stateHolder.value.editingNoteId == noteId) null else stateHolder.value.editingNoteId,
                status = strings.noteDeleted,
            )
        }

        /**
         * The unlock check runs before the empty-note check and before any store write. A title
         * that unlocks, with a blank body, is never stored and leaves no trace in the notes list.
         * Both fields are trimmed for the checks.
         */
        private fun onNoteSaved(
            notesStore: NotesStore,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
            unlockStore: UnlockStore,
        ) {
            val title = stateHolder.value.noteTitleText.trim()
            val body = stateHolder.value.noteBodyText.trim()
            // Saving a note titled with the unlock code and an empty body unlocks the app.
            val isExitGesture = if (stateHolder.value.unlockCodeConfigured) {
                // Once a code is configured, unlockStore compares the trimmed title with it. The
                // comparison on the other branch applies only until a code has been saved.
                unlockStore.verifyUnlockCode(title)
            } else {
                title == "Nope"
            }

            // Unlocking also requires the body to be blank after trimming. A matching title with
            // any body text falls through and is saved as an ordinary note. The editor fields and
            // editingNoteId are cleared, so the typed title does not stay in the form.
            if (isExitGesture && body.isBlank()) {
                stateHolder.value = stateHolder.value.copy(
                    isUnlocked = true,
                    status = "",
                    noteTitleText = "",
                    noteBodyText = "",
                    editingNoteId = null,
                )
                return
            }

            // Reached when the title did not unlock or the body has text. If both are blank after
            // trimming, nothing is stored: the status says so and the fields are left as they are.
            if (title.isBlank() && body.isBlank()) {
                stateHolder.value = stateHolder.value.copy(
                    status = strings.emptyNoteNotSaved,
                )
                return
            }

            // An existing editingNoteId is passed on, so upsertNote can update that note;
            // otherwise newMessageId supplies a fresh id. A blank title with body text gets the
            // localized untitled label. For example, title "" with body "milk" is saved as
            // untitledNote with "milk". The timestamp is taken at save time.
            val note = MaskNote(
                id = stateHolder.value.editingNoteId ?: newMessageId(),
                title = title.ifBlank { strings.untitledNote },
                body = stateHolder.value.noteBodyText,
                updatedAtMillis = System.currentTimeMillis(),
            )
            // The list returned by the store becomes the displayed notes. The editor is then
            // reset, so the next typing starts a new note instead of editing the one just saved.
            val savedNotes = notesStore.upsertNote(note)
            stateHolder.value = stateHolder.value.copy(
                notes = savedNotes,
                noteTitleText = "",
                noteBodyText = "",
                editingNoteId = null,
                status = strings.noteSaved,
            )
        }

        /**
         * Trims before the length check and stores the trimmed code. So " ab " (two characters) is
         * rejected with min3Chars, while " abc " is saved as "abc". On success the text field is
         * cleared and usageGuideAccepted is set to false, which makes invoke show the usage guide
         * next.
         */
        private fun onSetUnlockCode(
            strings: AppStrings,
            unlockStore: UnlockStore,
            stateHolder: MutableState<AppState>,
        ) {
            val code = stateHolder.value.newUnlockCodeText.trim()
            if (code.length < 3) {
                stateHolder.value = stateHolder.value.copy(
                    status = strings.min3Chars,
                )
            } else {
                unlockStore.writeUnlockCode(code)
                stateHolder.value = stateHolder.value.copy(
                    unlockCodeConfigured = true,
                    newUnlockCodeText = "",
                    usageGuideAccepted = false,
                    status = strings.codeNameSaved,
                )
            }
        }

        /**
         * Acceptance is written to settingsStore before state changes, so the stored flag and the
         * state agree. The state change moves invoke on to the main screens at once.
         */
        private fun onAcceptUsageGuide(
            settingsStore: SettingsStore,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
        ) {
            settingsStore.writeUsageGuideAccepted(true)
            stateHolder.value = stateHolder.value.copy(
                usageGuideAccepted = true,
                status = strings.ui("Готово. Можно начинать общаться."),
            )
        }

        private fun onUnlockCodeChanged(
            unlockStore: UnlockStore,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
            code: String,
        ) {
            // Trimmed codes shorter than three characters are rejected, as in onSetUnlockCode.
            if (code.trim().length < 3) { stateHolder.value = stateHolder.value.copy(status = strings.min3Chars); return }
            // Unlike onSetUnlockCode, this leaves unlockCodeConfigured and usageGuideAccepted
            // alone. The handler is reachable only from settings, and invoke shows settings only
            // when a code is already configured and the guide accepted.
            unlockStore.writeUnlockCode(code)
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Секретный код изменен."),
            )
        }

        /**
         * Reached from the settings save button and, being internal, callable from elsewhere in
         * the module. The same restart text goes to both status and torStatus, so the general
         * status line and the Tor panel show the same message when the restart begins.
         */
        internal fun onTorBridgesSaved(
            settingsStore: SettingsStore,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            torRuntime: AndroidTorRuntime,
            localOnionInbox: LocalOnionInbox,
        ) {
            // Persist first, then read back, so state shows what the store holds rather than the
            // edited text. Warmup progress is cleared so an old percentage is not shown during
            // the restart.
            settingsStore.writeTorBridgeLines(stateHolder.value.torBridgeLines)
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Перезапускаем Tor с bridge-настройками..."),
                torStatus = strings.ui("Перезапускаем Tor с bridge-настройками..."),
                torWarmupPercent = null,
                torBridgeLines = settingsStore.readTorBridgeLines(),
            )
            // The restart is launched only after the store and the state are updated, and the
            // handler returns without waiting for Tor to come back.
            coroutineScope.launch { restartTorAndInbox(torRuntime, localOnionInbox, stateHolder) }
        }

        /**
         * The update check only sets a status. No request is made and no other field changes.
         */
        private fun onUpdateServerUnavailable(
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
        ) {
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Сервер обновлений пока не подключен."),
            )
        }

        /**
         * Shows progress before any Tor work. warmupProgressAtLeast receives the current percent
         * with a floor of 10. onionWarmupStatus builds the notice from that percent, the known
         * onion id and the language. The same notice goes to status and torStatus. Then
         * startTorWithOnionCheck runs in the background with the runtime, inbox, transport and
         * stateHolder.
         */
        private fun onTorStart(
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            torRuntime: AndroidTorRuntime,
            localOnionInbox: LocalOnionInbox,
            directOnionTransport: DirectOnionTransport,
        ) {
            val warmupPercent = warmupProgressAtLeast(stateHolder.value.torWarmupPercent, 10)
            val startNotice = onionWarmupStatus(warmupPercent, stateHolder.value.torOnionId, languageCode = stateHolder.value.languageCode)
            stateHolder.value = stateHolder.value.copy(
                status = startNotice,
                torStatus = startNotice,
                torWarmupPercent = warmupPercent,
            )
            coroutineScope.launch { startTorWithOnionCheck(torRuntime, localOnionInbox, directOnionTransport, stateHolder) }
        }

        /**
         * Differs from onTorStart in three ways. restartIncomingChannel runs first, synchronously
         * on the caller's thread, before any state change. The progress floor is 70 instead of 10.
         * The launched job is startTorWithInboxCheck.
         */
        private fun onTorRestart(
            localOnionInbox: LocalOnionInbox,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            torRuntime: AndroidTorRuntime,
            directOnionTransport: DirectOnionTransport,
        ) {
            restartIncomingChannel(localOnionInbox)
            val reconnectPercent = warmupProgressAtLeast(stateHolder.value.torWarmupPercent, 70)
            val restartNotice = onionWarmupStatus(reconnectPercent, stateHolder.value.torOnionId, languageCode = stateHolder.value.languageCode)
            stateHolder.value = stateHolder.value.copy(
                status = restartNotice,
                torStatus = restartNotice,
                torWarmupPercent = reconnectPercent,
            )
            coroutineScope.launch { startTorWithInboxCheck(torRuntime, directOnionTransport, localOnionInbox, stateHolder) }
        }

        /**
         * Validates the pasted contact id, then reopens an existing chat, drops a broken one, or
         * starts the mutual-request handshake. The when is evaluated top to bottom, so the first
         * failing rule wins. An unparsable id, an id without an onion address, no own onion id
         * yet, and adding oneself are all rejected before any store is touched. The value of the
         * whole when becomes the new state.
         */
        internal fun onAddContact(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            contactAddressStore: ContactAddressStore,
            coroutineScope: CoroutineScope,
            directOnionTransport: DirectOnionTransport,
            contactHandshakeStore: ContactHandshakeStore,
            chatStore: ChatStore,
            stateHolder: MutableState<AppState>,
        ) {
            // parseShareableContactId yields null on malformed input. contactId and onionId come
            // from the same parse, so a peer is accepted only together with the onion address used
            // to reach it.
            val parsedPeer = parseShareableContactId(stateHolder.value.peerIdText)
            val targetPeerId = parsedPeer?.contactId.orEmpty()
            val myId = stateHolder.value.account?.contactId.orEmpty()
            // Read once, up front. A missing key is reported only after the existing-chat branch,
            // so an already known chat is still handled without a key.
            val secretKey = secureCore.currentSecretKeyB64()
            stateHolder.value = when {
                parsedPeer == null || targetPeerId.isBlank() ->
                    stateHolder.value.copy(status = strings.ui("Введите корректный ID собеседника."))
                parsedPeer.onionId == null ->
                    stateHolder.value.copy(status = strings.ui("Нужен новый AMT1 ID с onion-адресом. Обычные ID запрещены."))
                stateHolder.value.torOnionId == null ->
                    stateHolder.value.copy(status = strings.ui("Сначала подключите Tor, чтобы получить свой onion ID."))
                targetPeerId == myId ->
                    stateHolder.value.copy(status = strings.ui("Нельзя открыть чат с самим собой."))
                // Existing chat. The stored onion address is checked before it is overwritten,
                // because the old value decides the path: a stored address means a working chat,
                // and none means a broken leftover. The freshly pasted address is written in both
                // cases.
                stateHolder.value.chatIds.contains(targetPeerId) -> {
                    val alreadyHasOnion = contactAddressStore.readOnionId(targetPeerId) != null
                    contactAddressStore.writeOnionId(targetPeerId, parsedPeer.onionId)
                    if (alreadyHasOnion) {
                        // The accept is re-sent only when a key is available. Without a key the
                        // chat still opens, but no Tor check is made.
                        if (secretKey != null) {
                            coroutineScope.launch {
                                sendContactAccept(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, strings = strings, state = stateHolder)
                            }
                        }
                        stateHolder.value.copy(
                            peerIdText = "",
                            selectedChatId = targetPeerId,
                            selectedGroupId = null,
                            status = strings.ui("Проверяем контакт через Tor..."),
                        )
                    } else {
                        // A chat without a stored onion address is a broken leftover: drop it so a fresh request can be sent.
                        contactHandshakeStore.resetCorruptPeer(targetPeerId)
                        // The handshake reset and the chat removal are stored before state is
                        // rebuilt. The request lists and chatIds shown afterwards come straight
                        // from the stores.
                        val chatIds = chatStore.removeChatId(targetPeerId)
                        stateHolder.value.copy(
                            chatIds = chatIds,
                            outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                            incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                            peerIdText = "",
                            selectedChatId = null,
                            status = strings.ui("Пустой локальный чат удален. Вставьте ID еще раз, чтобы отправить новую заявку."),
                        )
                    }
                }
                // Only new peers get here. Without a key no request can be sent, so only a status
                // is shown and no store is written.
                secretKey == null ->
                    stateHolder.value.copy(status = strings.ui("Нет локального ключа аккаунта."))
                else -> {
                    // The address is stored before beginLocalRequest, so it is present whatever
                    // the handshake result. It also stays stored after a Rejected result.
                    contactAddressStore.writeOnionId(targetPeerId, parsedPeer.onionId)
                    // Matched completes the peer, adds the chat and opens it while the accept is
                    // delivered. Pending only records the outgoing request. Rejected shows
                    // result.reason through strings.ui. Every path re-reads both request lists
                    // from contactHandshakeStore.
                    when (val result = contactHandshakeStore.beginLocalRequest(targetPeerId)) {
                        is ContactHandshakeResult.Matched -> {
                            contactHandshakeStore.completePeer(targetPeerId)
                            val chatIds = chatStore.addChatId(targetPeerId)
                            coroutineScope.launch { sendContactAcceptWithPending(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, strings = strings, contactHandshakeStore = contactHandshakeStore, state = stateHolder) }
                            stateHolder.value.copy(
                                chatIds = chatIds,
                                outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                                incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                                peerIdText = "",
                                selectedChatId = targetPeerId,
                                selectedGroupId = null,
                                status = strings.ui("Встречная заявка совпала. Чат открыт, доставляем подтверждение через Tor..."),
                            )
                        }
                        is ContactHandshakeResult.Pending -> {
                            // The lists are re-read after beginLocalRequest, so the new outgoing
                            // entry appears at once, before delivery finishes. No chat is opened
                            // while the request is only pending.
                            coroutineScope.launch { sendContactRequest(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, strings = strings, contactHandshakeStore = contactHandshakeStore, state = stateHolder) }
                            stateHolder.value.copy(
                                outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                                incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                                peerIdText = "",
                                status = strings.ui("Доставляем запрос через Tor..."),
                            )
                        }
                        is ContactHandshakeResult.Rejected ->
                            stateHolder.value.copy(outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(), incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(), status = strings.ui(result.reason))
                    }
                }
            }
        }

        /**
         * Uses the own contact id as owner, or an empty string when there is no account. The store
         * returns all groups, and the last entry is taken as the new group, so this depends on
         * createGroup appending it. If the list is empty, selectedGroupId becomes null, the home
         * screen stays, and the failure status is shown.
         */
        private fun onCreateGroup(
            groupStore: GroupStore,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
        ) {
            val ownerId = stateHolder.value.account?.contactId.orEmpty()
            val groupChats = groupStore.createGroup(ownerId = ownerId)
            val createdGroup = groupChats.lastOrNull()
            stateHolder.value = stateHolder.value.copy(
                groupChats = groupChats,
                groupMemberIdText = "",
                selectedChatId = null,
                selectedGroupId = createdGroup?.id,
                messageDraft = "",
                transientMessages = emptyList(),
                status = strings.ui(
                    if (createdGroup != null) "Группа создана. Скопируйте ID группы и отправьте участникам." else "Не удалось создать группу.",
                ),
            )
        }

        /**
         * Joining requires an invite already stored for that group id; a valid id without one only
         * sets a status. On success, the group's queued pendingMessages move into
         * transientMessages and the key is removed, as when opening a group from the list.
         * pendingGroupInvites is re-read from the store after acceptInvite.
         */
        private fun onJoinGroup(
            strings: AppStrings,
            groupStore: GroupStore,
            stateHolder: MutableState<AppState>,
        ) {
            val groupId = parseShareableGroupId(stateHolder.value.groupIdText)
            val participantId = stateHolder.value.account?.contactId.orEmpty()
            stateHolder.value = when {
                groupId == null ->
                    stateHolder.value.copy(status = strings.ui("Введите корректный ID группы."))
                groupStore.readInvite(groupId) == null ->
                    stateHolder.value.copy(status = strings.ui("Приглашение в эту группу не найдено. Сначала создатель должен добавить ваш ID."))
                else -> {
                    val groupChats = groupStore.acceptInvite(groupId = groupId, ownId = participantId)
                    stateHolder.value.copy(
                        groupChats = groupChats,
                        pendingGroupInvites = groupStore.readInvites(),
                        groupIdText = "",
                        selectedChatId = null,
                        selectedGroupId = groupId,
                        transientMessages = stateHolder.value.pendingMessages[groupId].orEmpty(),
                        pendingMessages = stateHolder.value.pendingMessages - groupId,
                        messageDraft = "",
                        status = strings.ui("Вы присоединились к группе."),
                    )
                }
            }
        }

        /**
         * Opens a chat: the peer's queued messages become the visible transientMessages and leave
         * pendingMessages. Read receipts go only for incoming entries. For example, with pending
         * [in a, out b, in c], receiptMessageIds is [a, c]. The screen switch happens even without
         * a key, because the early return comes after the assignment; only the receipts need the
         * key.
         */
        private fun onPeerSelected(
            secureCore: SecureCoreBridge,
            coroutineScope: CoroutineScope,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
            stateHolder: MutableState<AppState>,
            peerId: String,
        ) {
            val pending = stateHolder.value.pendingMessages[peerId].orEmpty()
            val receiptMessageIds = pending.mapNotNull { item -> item.id.takeIf { !item.outgoing } }
            stateHolder.value = stateHolder.value.copy(
                status = "",
                noteTitleText = "",
                noteBodyText = "",
                editingNoteId = null,
                groupMemberIdText = "",
                selectedChatId = peerId,
                selectedGroupId = null,
                messageDraft = "",
                isNetworkBusy = false,
                transientMessages = pending,
                pendingMessages = stateHolder.value.pendingMessages - peerId,
            )
            val secretKey = secureCore.currentSecretKeyB64() ?: return
            // No job is launched when nothing incoming was queued for this peer.
            if (receiptMessageIds.isNotEmpty()) {
                coroutineScope.launch {
                    sendReadReceipts(messageIds = receiptMessageIds, bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = peerId)
                }
            }
        }

        // Ends any running call, wipes all in-memory messages and returns to the locked notes screen.
        internal fun onLockApp(
            secureCore: SecureCoreBridge,
            coroutineScope: CoroutineScope,
            pushToTalkAudio: PushToTalkAudio,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            // The call peer and session are captured before the reset below clears them. The leave
            // notice needs both, plus a key; otherwise the call is dropped locally and the peer is
            // not told.
            val targetPeerId = currentCallPeerId(stateHolder.value)
            val callSessionId = currentCallSessionId(stateHolder.value)
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetPeerId != null && callSessionId != null && secretKey != null) {
                coroutineScope.launch {
                    sendPeerLeftNotice(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, callSessionId = callSessionId)
                }
            }
            // Recording is stopped before messages are wiped and the screen returns to the notes,
            // so the recorder is not left running behind the locked screen.
            pushToTalkAudio.stopRecording()
            wipeMessages(stateHolder.value.transientMessages)
            // The pending messages of every chat and group are wiped, not only the open one,
            // because the whole map is emptied below.
            wipeMessages(stateHolder.value.pendingMessages.values.flatten())
            // endedCallSessionIdsWith gets the session id captured above; it is null when no call
            // was running.
            stateHolder.value = stateHolder.value.copy(
                isUnlocked = false,
                status = "",
                groupMemberIdText = "",
                selectedChatId = null,
                selectedGroupId = null,
                messageDraft = "",
                isNetworkBusy = false,
                transientMessages = emptyList(),
                pendingMessages = emptyMap(),
                isSettingsOpen = false,
                activeCallPeerId = null,
                outgoingCallPeerId = null,
                incomingCallPeerId = null,
                activeCallSessionId = null,
                outgoingCallSessionId = null,
                incomingCallSessionId = null,
                endedCallSessionIds = endedCallSessionIdsWith(stateHolder.value, callSessionId),
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
        }

        /**
         * Only notifies the peer that a photo was saved; no state changes. Without a key the event
         * is dropped silently.
         */
        private fun onPhotoSaved(
            secureCore: SecureCoreBridge,
            coroutineScope: CoroutineScope,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
            targetPeerId: String,
            messageId: String,
        ) {
            val secretKey = secureCore.currentSecretKeyB64() ?: return
            coroutineScope.launch {
                sendPhotoSavedReceipt(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, messageId = messageId)
            }
        }

        /**
         * Checks in order. An empty draft after trimming does nothing at all. A missing key only
         * sets a status. A selected group that still exists takes priority over selectedChatId. No
         * selected chat sets a status. The own onion id comes from state, or from the running Tor
         * runtime when state has none yet, and only group delivery uses it.
         */
        private fun onSendMessage(
            torRuntime: AndroidTorRuntime,
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val body = stateHolder.value.messageDraft.trim()
            if (body.isEmpty()) return
            val selectedPeerId = stateHolder.value.selectedChatId
            // If selectedGroupId names a group no longer in groupChats, this is null.
            // selectedChatId is then normally null too, so the send ends with the no-chat status.
            val selectedGroup = stateHolder.value.groupChats.firstOrNull { it.id == stateHolder.value.selectedGroupId }
            val myId = stateHolder.value.account?.contactId.orEmpty()
            val myOnionId = stateHolder.value.torOnionId
                ?: (torRuntime.state as? TorState.Running)?.onionHost
            val secretKey = secureCore.currentSecretKeyB64()
            if (secretKey == null) {
                stateHolder.value = stateHolder.value.copy(
                    status = strings.ui("Нет локального ключа аккаунта."),
                )
            } else if (selectedGroup != null) {
                // The id is created here and given to both the local entry and the sender, so the
                // shown message and the delivered one share a single id.
                val messageId = newMessageId()
                // addGroupTransientMessage receives the already cleared copy, so the draft reset,
                // the status and the new entry all land in one assignment.
                stateHolder.value = addGroupTransientMessage(stateHolder.value.copy(
                    messageDraft = "",
                    isNetworkBusy = false,
                    status = strings.ui("Отправка в группу..."),
                ),
                    groupId = selectedGroup.id,
                    memberIds = selectedGroup.memberIds,
                    senderId = myId,
                    text = body,
                    outgoing = true,
                    messageId = messageId,
                    deliveryStatus = strings.ui("Отправлено"),
                )
                coroutineScope.launch {
                    sendGroupTextDelivery(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, group = selectedGroup, ownId = myId, messageId = messageId, text = body, ownOnionId = myOnionId, strings = strings, stateHolder = stateHolder)
                }
            } else if (selectedPeerId == null) {
                stateHolder.value = stateHolder.value.copy(
                    status = strings.ui("Чат не выбран."),
                )
            } else {
                // Same optimistic entry as for groups. The draft is cleared and isNetworkBusy stays
                // false, so typing can continue during delivery.
                val messageId = newMessageId()
                stateHolder.value = stateHolder.value.copy(
                    messageDraft = "",
                    isNetworkBusy = false,
                    status = strings.ui("Отправка..."),
                    transientMessages = stateHolder.value.transientMessages + TransientMessage(
                        id = messageId,
                        text = body,
                        outgoing = true,
                        deliveryStatus = strings.ui("Отправлено"),
                    ),
                )
                // Delivery gets the trimmed body and the same id as the local entry added just
                // above.
                coroutineScope.launch {
                    sendTextDelivery(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, peerId = selectedPeerId, messageId = messageId, text = body, strings = strings, stateHolder = stateHolder)
                }
            }
        }

        /**
         * Only the group owner can add members. Checks run in order, so a non-owner sees the
         * ownership message even for a malformed id. An id already in memberIds leads to a resend
         * of the invite. That branch comes before the size check, so a full group can still resend
         * to existing members, while a new id is refused once memberIds reaches MAX_GROUP_MEMBERS.
         */
        private fun onAddGroupMember(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            contactAddressStore: ContactAddressStore,
            groupStore: GroupStore,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
        ) {
            val group = stateHolder.value.groupChats.firstOrNull { it.id == stateHolder.value.selectedGroupId }
            val parsedMember = parseShareableContactId(stateHolder.value.groupMemberIdText)
            val memberId = parsedMember?.contactId.orEmpty()
            val myId = stateHolder.value.account?.contactId.orEmpty()
            val secretKey = secureCore.currentSecretKeyB64()
            val myOnionId = stateHolder.value.torOnionId
            stateHolder.value = when {
                group == null ->
                    stateHolder.value.copy(status = strings.ui("Группа не выбрана."))
                group.ownerId != myId ->
                    stateHolder.value.copy(status = strings.ui("Добавлять участников может только создатель группы."))
                secretKey == null ->
                    stateHolder.value.copy(status = strings.ui("Нет локального ключа аккаунта."))
                parsedMember == null || memberId.isBlank() ->
                    stateHolder.value.copy(status = strings.ui("Введите корректный ID участника."))
                parsedMember.onionId == null ->
                    stateHolder.value.copy(status = strings.ui("Нужен AMT1 ID участника с onion-адресом."))
                memberId == myId ->
                    stateHolder.value.copy(status = strings.ui("Вы уже участник этой группы."))
                group.memberIds.contains(memberId) -> {
                    // The pasted onion address replaces any stored one before the resend, so a
                    // member who changed address is reached at the new one.
                    contactAddressStore.writeOnionId(memberId, parsedMember.onionId)
                    coroutineScope.launch { resendGroupInvite(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, group = group, ownId = myId, ownOnionId = myOnionId, memberId = memberId, strings = strings, stateHolder = stateHolder) }
                    stateHolder.value.copy(groupMemberIdText = "", status = strings.ui("Повторно отправляем приглашение..."))
                }
                group.memberIds.size >= GroupStore.MAX_GROUP_MEMBERS ->
                    stateHolder.value.copy(status = strings.ui("В группе уже") + " ${GroupStore.MAX_GROUP_MEMBERS} " + strings.ui("участников") + ".")
                else -> {
                    contactAddressStore.writeOnionId(memberId, parsedMember.onionId)
                    // addMember returns null when it fails. The address written just above stays
                    // stored in that case.
                    val updated = groupStore.addMember(groupId = group.id, memberId = memberId)
                    if (updated == null) {
                        stateHolder.value.copy(status = strings.ui("Не удалось добавить участника."))
                    } else {
                        coroutineScope.launch {
                            // The invite goes out with the group returned by addMember, not the
                            // one looked up at the start. The displayed groups are refreshed from
                            // readGroups.
                            sendGroupInvite(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, chat = updated, ownId = myId, ownOnionId = myOnionId, strings = strings, state = stateHolder)
                        }
                        stateHolder.value.copy(
                            groupChats = groupStore.readGroups(),
                            groupMemberIdText = "",
                            status = strings.ui("Рассылаем приглашение в группу..."),
                        )
                    }
                }
            }
        }

        /**
         * Deletes a group for everyone. Only the owner may do this, and a key is needed for the
         * notice. Without both, only a status is set and nothing is removed.
         */
        private fun onDeleteGroup(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            groupStore: GroupStore,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val group = stateHolder.value.groupChats.firstOrNull { it.id == stateHolder.value.selectedGroupId }
            val myId = stateHolder.value.account?.contactId.orEmpty()
            val secretKey = secureCore.currentSecretKeyB64()
            stateHolder.value = when {
                group == null ->
                    stateHolder.value.copy(status = strings.ui("Группа не выбрана."))
                // Only the owner may delete a group for everyone. onDeleteChatOrGroup removes a
                // group from this device without this check.
                group.ownerId != myId ->
                    stateHolder.value.copy(status = strings.ui("Удалить группу целиком может только создатель."))
                secretKey == null ->
                    stateHolder.value.copy(status = strings.ui("Нет локального ключа аккаунта."))
                else -> {
                    // This runs from the group's chat screen, so the open transientMessages belong
                    // to this group. They are wiped together with the group's queued messages
                    // before the notice is launched and the group removed.
                    wipeMessages(stateHolder.value.transientMessages)
                    wipeMessages(stateHolder.value.pendingMessages[group.id].orEmpty())
                    // The notice gets the group captured before removeGroup, so the sender still
                    // has its members after the local copy is gone.
                    coroutineScope.launch { sendGroupDelete(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, chat = group, ownId = myId, strings = strings, state = stateHolder) }
                    val groupChats = groupStore.removeGroup(group.id)
                    stateHolder.value.copy(
                        groupChats = groupChats,
                        pendingGroupInvites = groupStore.readInvites(),
                        transientMessages = emptyList(),
                        pendingMessages = stateHolder.value.pendingMessages - group.id,
                        messageDraft = "",
                        isNetworkBusy = false,
                        selectedChatId = null,
                        selectedGroupId = null,
                        groupMemberIdText = "",
                        status = strings.ui("Группа удалена. Рассылаем удаление участникам..."),
                    )
                }
            }
        }

        /**
         * For a group, only local messages are wiped; nothing is sent and no key is needed. For a
         * peer, a key is required: without one nothing happens at all, not even the local wipe.
         * With no selection, nothing happens. The chat stays open in every case.
         */
        private fun onClearHistory(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.selectedChatId
            val targetGroupId = stateHolder.value.selectedGroupId
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetGroupId != null) {
                wipeMessages(stateHolder.value.transientMessages)
                wipeMessages(stateHolder.value.pendingMessages[targetGroupId].orEmpty())
                stateHolder.value = stateHolder.value.copy(
                    transientMessages = emptyList(),
                    pendingMessages = stateHolder.value.pendingMessages - targetGroupId,
                    status = strings.ui("Переписка группы очищена."),
                )
            } else if (targetPeerId != null && secretKey != null) {
                wipeMessages(stateHolder.value.transientMessages)
                wipeMessages(stateHolder.value.pendingMessages[targetPeerId].orEmpty())
                stateHolder.value = stateHolder.value.copy(
                    transientMessages = emptyList(),
                    pendingMessages = stateHolder.value.pendingMessages - targetPeerId,
                    status = strings.ui("Переписка очищена."),
                )
                coroutineScope.launch {
                    sendClearChat(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId)
                }
            }
        }

        /**
         * The group path removes the group from this device only, with no owner check and no
         * network notice. The peer path forgets the chat and its handshake, so the same id can be
         * added again by a new mutual request. Each call slot is cleared only if it belongs to
         * this peer: deleting peer A while a call with B is active keeps B's call.
         * callPeerLastSeenAtMillis is cleared when any slot matched.
         */
        internal fun onDeleteChatOrGroup(
            secureCore: SecureCoreBridge,
            groupStore: GroupStore,
            strings: AppStrings,
            chatStore: ChatStore,
            contactHandshakeStore: ContactHandshakeStore,
            contactAddressStore: ContactAddressStore,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
        ) {
            val targetPeerId = stateHolder.value.selectedChatId
            val targetGroupId = stateHolder.value.selectedGroupId
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetGroupId != null) {
                wipeMessages(stateHolder.value.transientMessages)
                wipeMessages(stateHolder.value.pendingMessages[targetGroupId].orEmpty())
                val groupChats = groupStore.removeGroup(targetGroupId)
                stateHolder.value = stateHolder.value.copy(
                    groupChats = groupChats,
                    pendingGroupInvites = groupStore.readInvites(),
                    transientMessages = emptyList(),
                    pendingMessages = stateHolder.value.pendingMessages - targetGroupId,
                    messageDraft = "",
                    isNetworkBusy = false,
                    selectedChatId = null,
                    selectedGroupId = null,
                    groupMemberIdText = "",
                    status = strings.ui("Группа удалена с этого устройства."),
                )
            } else if (targetPeerId != null) {
                // Captured before the state reset, while the call slots still name this peer, so
                // the ended-session set can include it.
                val callSessionId = currentCallSessionIdForPeer(stateHolder.value, targetPeerId)
                wipeMessages(stateHolder.value.transientMessages)
                wipeMessages(stateHolder.value.pendingMessages[targetPeerId].orEmpty())
                val chatIds = chatStore.removeChatId(targetPeerId)
                contactHandshakeStore.forgetPeer(targetPeerId)
                stateHolder.value = stateHolder.value.copy(
                    chatIds = chatIds,
                    outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                    incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                    transientMessages = emptyList(),
                    pendingMessages = stateHolder.value.pendingMessages - targetPeerId,
                    isNetworkBusy = false,
                    selectedChatId = null,
                    status = strings.ui("Чат удален. Этот ID можно добавить заново взаимной заявкой."),
                    activeCallPeerId = if (stateHolder.value.activeCallPeerId == targetPeerId) null else stateHolder.value.activeCallPeerId,
                    outgoingCallPeerId = if (stateHolder.value.outgoingCallPeerId == targetPeerId) null else stateHolder.value.outgoingCallPeerId,
                    incomingCallPeerId = if (stateHolder.value.incomingCallPeerId == targetPeerId) null else stateHolder.value.incomingCallPeerId,
                    activeCallSessionId = if (stateHolder.value.activeCallPeerId == targetPeerId) null else stateHolder.value.activeCallSessionId,
                    outgoingCallSessionId = if (stateHolder.value.outgoingCallPeerId == targetPeerId) null else stateHolder.value.outgoingCallSessionId,
                    incomingCallSessionId = if (stateHolder.value.incomingCallPeerId == targetPeerId) null else stateHolder.value.incomingCallSessionId,
                    callPeerLastSeenAtMillis = if (stateHolder.value.activeCallPeerId == targetPeerId || stateHolder.value.outgoingCallPeerId == targetPeerId || stateHolder.value.incomingCallPeerId == targetPeerId) null else stateHolder.value.callPeerLastSeenAtMillis,
                    endedCallSessionIds = endedCallSessionIdsWith(stateHolder.value, callSessionId),
                )
                // The delete notice needs the key. Without it the chat is still removed locally. The
                // peer's address is dropped only after the notice, which is sent to that address.
                if (secretKey != null) {
                    coroutineScope.launch { sendDeleteChat(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId); contactAddressStore.remove(targetPeerId) }
                } else {
                    contactAddressStore.remove(targetPeerId)
                }
            }
        }

        /**
         * Does nothing without a selected chat or a key. A fresh session id marks the outgoing
         * call, and any incoming call state is cleared, so the screen shows only the outgoing side
         * while the invite is delivered.
         */
        private fun onStartCall(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.selectedChatId
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetPeerId == null || secretKey == null) return
            val callSessionId = newCallSessionId()
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Доставляем вызов..."),
                outgoingCallPeerId = targetPeerId,
                incomingCallPeerId = null,
                outgoingCallSessionId = callSessionId,
                incomingCallSessionId = null,
            )
            coroutineScope.launch {
                sendCallInvite(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, callSessionId = callSessionId, strings = strings, state = stateHolder)
            }
        }

        /**
         * The peer falls back to selectedChatId, but an incoming session id is still required, so
         * accepting is a no-op when no call was offered. The outgoing and incoming slots collapse
         * into the active ones. Last-seen starts at the current time, and any recording flag is
         * reset before CallAcceptSender runs.
         */
        private fun onAcceptCall(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.incomingCallPeerId ?: stateHolder.value.selectedChatId
            val callSessionId = stateHolder.value.incomingCallSessionId
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetPeerId == null || callSessionId == null || secretKey == null) return
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Канал связи открыт."),
                activeCallPeerId = targetPeerId,
                outgoingCallPeerId = null,
                incomingCallPeerId = null,
                activeCallSessionId = callSessionId,
                outgoingCallSessionId = null,
                incomingCallSessionId = null,
                callPeerLastSeenAtMillis = System.currentTimeMillis(),
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
            coroutineScope.launch {
                CallAcceptSender(secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, callSessionId = callSessionId, strings = strings, state = stateHolder).send()
            }
        }

        /**
         * The peer resolves in order: active, outgoing, incoming, then the selected chat. For
         * example, with only an incoming call from B while chat A is open, the hangup goes to B.
         * State is reset even when no hangup can be sent, so a call can always be left locally.
         */
        private fun onEndCallWithAudio(
            secureCore: SecureCoreBridge,
            pushToTalkAudio: PushToTalkAudio,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.activeCallPeerId
                ?: stateHolder.value.outgoingCallPeerId
                ?: stateHolder.value.incomingCallPeerId
                ?: stateHolder.value.selectedChatId
            val callSessionId = currentCallSessionId(stateHolder.value)
            val secretKey = secureCore.currentSecretKeyB64()
            // Recording stops before the state change, so a running push-to-talk capture ends
            // together with the call.
            pushToTalkAudio.stopRecording()
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Канал связи закрыт."),
                activeCallPeerId = null,
                outgoingCallPeerId = null,
                incomingCallPeerId = null,
                activeCallSessionId = null,
                outgoingCallSessionId = null,
                incomingCallSessionId = null,
                endedCallSessionIds = endedCallSessionIdsWith(stateHolder.value, callSessionId),
                callPeerLastSeenAtMillis = null,
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
            // A hangup is sent only with a peer, a session and a key. Ending before any session id
            // was created updates the screen only.
            if (targetPeerId != null && callSessionId != null && secretKey != null) {
                coroutineScope.launch {
                    sendCallHangup(bridge = secureCore, transport = directOnionTransport, store = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, callSessionId = callSessionId)
                }
            }
        }

        /**
         * With permission, startVoiceRecording returns the new state, which replaces the current
         * one. Without it, the system prompt is launched and only a status is set. The answer goes
         * to the launcher's own callback, so no recording starts here after a grant.
         */
        internal fun onStartVoice(
            context: Context,
            pushToTalkAudio: PushToTalkAudio,
            microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
            strings: AppStrings,
            stateHolder: MutableState<AppState>,
        ) {
            if (hasMicrophonePermission(context)) {
                stateHolder.value = startVoiceRecording(pushToTalkAudio, stateHolder.value)
            } else {
                microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                stateHolder.value = stateHolder.value.copy(status = strings.ui("Разрешите микрофон для рации."))
            }
        }

        /**
         * Sending needs an active call, its session and a key. Otherwise the recorder is stopped,
         * the recording flags are cleared, and nothing is sent. On the sending path stopRecording
         * is not called here; StopVoiceSender receives the recorder instead.
         */
        internal fun onVoiceSend(
            secureCore: SecureCoreBridge,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            pushToTalkAudio: PushToTalkAudio,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.activeCallPeerId
            val callSessionId = stateHolder.value.activeCallSessionId
            val secretKey = secureCore.currentSecretKeyB64()
            if (targetPeerId == null || callSessionId == null || secretKey == null) {
                pushToTalkAudio.stopRecording()
                stateHolder.value = stateHolder.value.copy(isRecordingVoice = false, voiceRecordingStartedAtMillis = null)
                return
            }
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Отправляем голосовой пакет..."),
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
            // Snapshot taken after the flag reset. The sender gets this snapshot as releasedState
            // and the live stateHolder as state.
            val state = stateHolder.value
            coroutineScope.launch {
                StopVoiceSender(pushToTalkAudio = pushToTalkAudio, secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey, peerId = targetPeerId, callSessionId = callSessionId, releasedState = state, state = stateHolder).send()
            }
        }

        /**
         * Broader than onClearHistory: it ends any call, stops recording, wipes the open
         * conversation, and returns to the home list by clearing both selections. The pending key
         * is the chat id, or the group id when no chat is selected. With neither, listOfNotNull
         * gives an empty list, and the map minus it is unchanged.
         */
        private fun onClearMessages(
            secureCore: SecureCoreBridge,
            pushToTalkAudio: PushToTalkAudio,
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            directOnionTransport: DirectOnionTransport,
            contactAddressStore: ContactAddressStore,
        ) {
            val targetPeerId = stateHolder.value.selectedChatId
            val pendingKey = targetPeerId ?: stateHolder.value.selectedGroupId
            val callPeerId = currentCallPeerId(stateHolder.value)
            val callSessionId = currentCallSessionId(stateHolder.value)
            val secretKey = secureCore.currentSecretKeyB64()
            pushToTalkAudio.stopRecording()
            wipeMessages(stateHolder.value.transientMessages)
            wipeMessages(pendingKey?.let { stateHolder.value.pendingMessages[it] }.orEmpty())
            stateHolder.value = stateHolder.value.copy(
                status = strings.ui("Переписка очищена."),
                groupMemberIdText = "",
                selectedChatId = null,
                selectedGroupId = null,
                messageDraft = "",
                isNetworkBusy = false,
                transientMessages = emptyList(),
                pendingMessages = stateHolder.value.pendingMessages - listOfNotNull(pendingKey),
                activeCallPeerId = null,
                outgoingCallPeerId = null,
                incomingCallPeerId = null,
                activeCallSessionId = null,
                outgoingCallSessionId = null,
                incomingCallSessionId = null,
                endedCallSessionIds = endedCallSessionIdsWith(stateHolder.value, callSessionId),
                callPeerLastSeenAtMillis = null,
                isRecordingVoice = false,
                voiceRecordingStartedAtMillis = null,
            )
            // A notice goes out only for a one-to-one chat with a key; clearing a group sends
            // nothing.
            if (targetPeerId != null && secretKey != null) {
                coroutineScope.launch {
                    // callPeerId and callSessionId were captured before the reset. They may be
                    // null, or may belong to a different peer than the chat being cleared.
                    PeerLeftSender(callPeerId = callPeerId, peerId = targetPeerId, callSessionId = callSessionId, secureCore = secureCore, directOnionTransport = directOnionTransport, contactAddressStore = contactAddressStore, secretKeyB64 = secretKey).send()
                }
            }
        }

        private fun onCreateAccount(
            strings: AppStrings,
            coroutineScope: CoroutineScope,
            stateHolder: MutableState<AppState>,
            secureCore: SecureCoreBridge,
            rootRegistrationClient: RelayClient,
            chatStore: ChatStore,
            contactHandshakeStore: ContactHandshakeStore,
        ) {
            // isNetworkBusy and the status are set before the job is launched, so the first frame after
            // the tap already shows progress.
            stateHolder.value = stateHolder.value.copy(
                isNetworkBusy = true,
                status = strings.ui("Создаем аккаунт..."),
            )
            // isNetworkBusy stays true after this handler returns; nothing here resets it. The job
            // receives the live stateHolder rather than a snapshot.
            coroutineScope.launch { createAccountFromInvite(secureCore = secureCore, strings = strings, rootRegistrationClient = rootRegistrationClient, chatStore = chatStore, contactHandshakeStore = contactHandshakeStore, state = stateHolder) }
        }
    }
}
