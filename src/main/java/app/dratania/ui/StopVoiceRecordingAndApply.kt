package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport

/**
 * Writes the status of stopVoiceRecordingAndSend into state once it returns. The result is built
 * from releasedState, so only its status is taken and changes made to state meanwhile are kept.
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
    val result = stopVoiceRecordingAndSend(
        pushToTalkAudio = audio,
        secureCore = bridge,
        directOnionTransport = transport,
        contactAddressStore = store,
        secretKeyB64 = secretKeyB64,
        peerId = peerId,
        callSessionId = callSessionId,
        currentState = releasedState
    )
    state.value = state.value.copy(status = result.status)
}
