/*
 * Builds every store, the secure core, the Tor runtime, the inbox, the transport, the registration
 * client and the audio objects once per composition through remember, and seeds one
 * MutableState<AppState> from what the stores hold. Effects keyed on the language code or the call
 * session install the listeners and the audio route. While the account is registered and unlocked,
 * the inbox runs and a loop drains it every 300 ms, decrypting each envelope off the main thread
 * and passing it to applyIncomingEvent. All of these objects and the state holder then go to
 * AppRootContent, and the function it returns is invoked to draw the screen.
 */
package app.dratania.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeStore
import app.dratania.CoreIncomingTextResult
import app.dratania.GroupStore
import app.dratania.NotesStore
import app.dratania.R
import app.dratania.SettingsStore
import app.dratania.UnlockStore
import app.dratania.audio.CallAudioRouteController
import app.dratania.audio.PushToTalkAudio
import app.dratania.bestAvailableSecureCoreBridge
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.DirectOnionTransport
import app.dratania.network.LocalOnionInbox
import app.dratania.network.RelayClient
import app.dratania.network.RelayConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The composition root: creates the stores, the secure core, Tor, the inbox, the transport and
 * the audio parts once, seeds AppState from the stores, installs the event listeners, and while
 * an account is registered and unlocked runs Tor, the inbox and the receiving loop.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // remember keeps each instance across recompositions, so the stores, Tor and audio are created
    // on the first composition only, with the context current at that time.
    val settingsStore = remember { SettingsStore(context) }
    val notesStore = remember { NotesStore(context) }
    val unlockStore = remember { UnlockStore(context) }
    val chatStore = remember { ChatStore(context) }
    val groupStore = remember { GroupStore(context) }
    val contactAddressStore = remember { ContactAddressStore(context) }
    val contactHandshakeStore = remember { ContactHandshakeStore(context) }
    val secureCore = remember { bestAvailableSecureCoreBridge(context) }
    val torRuntime = remember { AndroidTorRuntime(context) }
    val localOnionInbox = remember { LocalOnionInbox() }
    val directOnionTransport = remember { DirectOnionTransport(torRuntime) }
    // The registration client takes the registrar URL from a string resource and shares torRuntime
    // with the transport.
    val rootRegistrationClient = remember { RelayClient(RelayConfig(context.getString(R.string.root_registrar_url)), torRuntime) }
    val pushToTalkAudio = remember { PushToTalkAudio(context) }
    val callAudioRouteController = remember { CallAudioRouteController(context) }
    val coroutineScope = rememberCoroutineScope()
    // This is the single shared state: handlers and effects get the holder, not a snapshot, and
    // write back through it. The stores are read only here, on the first composition; later store
    // changes reach state only where a handler copies them in.
    val stateHolder = remember {
        mutableStateOf(
            AppState(
                account = secureCore.currentAccount(),
                unlockCodeConfigured = unlockStore.isUnlockCodeConfigured,
                notes = notesStore.readNotes(),
                chatIds = chatStore.readChatIds(),
                groupChats = groupStore.readGroups(),
                pendingGroupInvites = groupStore.readInvites(),
                outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                usageGuideAccepted = settingsStore.readUsageGuideAccepted(),
                languageCode = settingsStore.readLanguageCode(),
                speakerVolume = settingsStore.readSpeakerVolume(),
                torBridgeLines = settingsStore.readTorBridgeLines(),
            ),
        )
    }
    // A picked photo goes to the open group or chat, as it was when the picker returned.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val state = stateHolder.value
        // The key is read when the picker returns; a cancelled pick (null uri) or a missing
        // account key sends nothing.
        val secretKey = secureCore.currentSecretKeyB64()
        if (uri != null && secretKey != null) {
            coroutineScope.launch {
                // The group, chat, own id and onion id come from the snapshot taken when the
                // picker returned; with no account the sender id is empty.
                sendPickedPhoto(context, uri, appStrings(state.languageCode), state.groupChats.firstOrNull { it.id == state.selectedGroupId }, state.account?.contactId.orEmpty(), secureCore, directOnionTransport, contactAddressStore, secretKey, state.torOnionId, state.selectedChatId, stateHolder)
            }
        }
    }
    // After a grant the user presses talk again; onStartVoice has already told them so.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Reading the holder during composition makes every state write recompose AppRoot, which
    // refreshes the strings and the effect keys below.
    val state = stateHolder.value
    val strings = appStrings(state.languageCode)

    // Keyed on languageCode: a language change disposes this effect and installs it again with the
    // new strings.
    DisposableEffect(state.languageCode, effect = ScreenSecurityEffect(secureCore, coroutineScope, stateHolder, directOnionTransport, contactAddressStore, strings))
    // Keyed on Unit, so it is installed once and disposed only when AppRoot leaves composition.
    DisposableEffect(Unit, effect = RuntimeWipeEffect(secureCore, coroutineScope, callAudioRouteController, pushToTalkAudio, stateHolder, directOnionTransport, contactAddressStore))
    DisposableEffect(state.languageCode, effect = VolumeUpPushToTalkEffect(context, pushToTalkAudio, microphonePermissionLauncher, strings, secureCore, coroutineScope, stateHolder, directOnionTransport, contactAddressStore))
    // Speaker/earpiece follow the proximity sensor while a call is active.
    DisposableEffect(state.activeCallSessionId) {
        // Each change of activeCallSessionId disposes the previous effect first; the route
        // controller is started only while a session id is set.
        if (state.activeCallSessionId != null) callAudioRouteController.start()
        AudioRouteDisposable(callAudioRouteController)
    }
    // When either flag turns false, the two effects below leave composition: the inbox disposable
    // runs and the drain loop is cancelled.
    if (state.isRegistered && state.isUnlocked) {
        DisposableEffect(localOnionInbox) {
            localOnionInbox.start()
            OnionInboxDisposable(localOnionInbox)
        }
        // Tor comes up in the background while the inbox is drained every 300 ms: each envelope
        // is decrypted and decoded off the main thread, then applied to state here.
        LaunchedEffect(localOnionInbox) {
            // Tor starts in a child coroutine so draining begins at once; it is cancelled together
            // with the loop.
            launch { startTorWithOnionCheck(torRuntime, localOnionInbox, directOnionTransport, stateHolder) }
            while (true) {
                for (envelope in localOnionInbox.drainEnvelopes()) {
                    // An envelope met while no account key exists is skipped.
                    val secretKey = secureCore.currentSecretKeyB64() ?: continue
                    val incoming = withContext(Dispatchers.Default) {
                        // A broken envelope is dropped; it must not end the loop.
                        (runCatching { secureCore.decryptSignedTextMessageRequest(secretKey, envelope) }.getOrNull() as? CoreIncomingTextResult.Decrypted)
                            ?.let { it.senderContactId to decodeIncomingEvent(it.text) }
                    } ?: continue
                    // Back on the effect's context, events are applied one at a time in drain
                    // order, each reading the state the previous one wrote.
                    applyIncomingEvent(secureCore, coroutineScope, directOnionTransport, contactAddressStore, contactHandshakeStore, chatStore, groupStore, pushToTalkAudio, stateHolder, incoming.first, incoming.second)
                }
                // The delay is also where cancellation ends the loop; envelopes that arrive during
                // the 300 ms wait are handled on the next pass.
                delay(300)
            }
        }
    }

    // The trailing () invokes what AppRootContent returns, which emits the screen.
    AppRootContent(
        settingsStore = settingsStore,
        context = context,
        notesStore = notesStore,
        unlockStore = unlockStore,
        coroutineScope = coroutineScope,
        torRuntime = torRuntime,
        localOnionInbox = localOnionInbox,
        directOnionTransport = directOnionTransport,
        secureCore = secureCore,
        contactAddressStore = contactAddressStore,
        contactHandshakeStore = contactHandshakeStore,
        chatStore = chatStore,
        groupStore = groupStore,
        pushToTalkAudio = pushToTalkAudio,
        photoPickerLauncher = photoPickerLauncher,
        microphonePermissionLauncher = microphonePermissionLauncher,
        rootRegistrationClient = rootRegistrationClient,
        stateHolder = stateHolder,
    )()
}
