package app.dratania.ui

import app.dratania.AppState
import app.dratania.audio.PushToTalkAudio

/**
 * Starts push-to-talk recording and marks it in state with its start time. When the microphone
 * can't be opened, only the status changes.
 */
internal fun startVoiceRecording(pushToTalkAudio: PushToTalkAudio, state: AppState): AppState {
    if (pushToTalkAudio.isRecording) return state
    return if (pushToTalkAudio.startRecording()) {
        state.copy(isRecordingVoice = true, voiceRecordingStartedAtMillis = System.currentTimeMillis())
    } else {
        state.copy(
            isRecordingVoice = false,
            voiceRecordingStartedAtMillis = null,
            status = appStrings(state.languageCode).ui("Не удалось включить микрофон."),
        )
    }
}
