package app.dratania.ui

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

/**
 * Stops recording and sends the clip to [peerId] as a control message of the call
 * [callSessionId]. The result is [currentState] with the recording fields cleared and the
 * outcome in status. The recorded bytes are zero-filled once the payload is built.
 */
internal suspend fun stopVoiceRecordingAndSend(
    pushToTalkAudio: PushToTalkAudio,
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    callSessionId: String,
    currentState: AppState,
): AppState {
    val strings = appStrings(currentState.languageCode)
    val pcm = pushToTalkAudio.stopRecording()
    val released = currentState.copy(isRecordingVoice = false, voiceRecordingStartedAtMillis = null)
    if (pcm.isEmpty()) return released.copy(status = strings.ui("Голосовой пакет пуст."))
    val payload = voicePayload(callSessionId, pcm)
    pcm.fill(0)
    return when (val result = sendTextEnvelope(secureCore, directOnionTransport, contactAddressStore, secretKeyB64, peerId, payload, controlMessage = true)) {
        RelayResult.Accepted -> released.copy(status = strings.ui("Голосовой пакет доставлен."))
        is RelayResult.Rejected -> released.copy(
            status = strings.ui("Голосовой пакет не доставлен") + ": " + strings.ui(result.reason),
        )
    }
}
