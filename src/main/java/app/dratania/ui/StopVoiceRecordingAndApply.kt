package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport

/**
 * Writes the result of stopVoiceRecordingAndSend into state once it returns. The result is built
 * from releasedState, so changes made to state meanwhile are replaced.
 */
internal suspend fun stopVoiceRecordingAndApply(
    audio: PushToTalkAudio,
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    callSessionId: String,
    releasedState: AppState,
    state: MutableState<AppState>
) {
    state.value = stopVoiceRecordingAndSend(
        pushToTalkAudio = audio,
        secureCore = bridge,
        directOnionTransport = transport,
        contactAddressStore = store,
        secretKeyB64 = secretKeyB64,
        peerId = peerId,
        callSessionId = callSessionId,
        currentState = releasedState
    )
}
