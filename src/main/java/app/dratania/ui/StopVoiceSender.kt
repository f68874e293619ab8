package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport

/**
 * Stops the voice recording, sends it and stores the resulting state.
 */
internal class StopVoiceSender(
    private val pushToTalkAudio: PushToTalkAudio,
    private val secureCore: SecureCoreBridge,
    private val directOnionTransport: DirectOnionTransport,
    private val contactAddressStore: ContactAddressStore,
    private val secretKeyB64: String,
    private val peerId: String,
    private val callSessionId: String,
    private val releasedState: AppState,
    private val state: MutableState<AppState>
) {
    /**
     * The result is built from releasedState, whose recording flags are already cleared; only its
     * status is written into the current state.value.
     */
    suspend fun send() {
        val result =
            stopVoiceRecordingAndSend(
                pushToTalkAudio = pushToTalkAudio,
                secureCore = secureCore,
                directOnionTransport = directOnionTransport,
                contactAddressStore = contactAddressStore,
                secretKeyB64 = secretKeyB64,
                peerId = peerId,
                callSessionId = callSessionId,
                currentState = releasedState
            )
        // Anything written to state.value while the send was suspended is kept.
        state.value = state.value.copy(status = result.status)
    }
}
