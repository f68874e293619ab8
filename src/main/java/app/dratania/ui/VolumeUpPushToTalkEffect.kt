package app.dratania.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.HardwareKeyEvents
import app.dratania.SecureCoreBridge
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * All fields are fixed at construction. state is a MutableState, so reads inside the effect see
 * the current AppState, not the value this object was built with.
 */
internal class VolumeUpPushToTalkEffect(
    private val context: Context,
    private val pushToTalkAudio: PushToTalkAudio,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val strings: AppStrings,
    private val secureCore: SecureCoreBridge,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport,
    private val store: ContactAddressStore
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Order must match volumeUpPushToTalkEffect, with the effect scope last. The result is
        // returned unchanged.
        return volumeUpPushToTalkEffect(
            context,
            pushToTalkAudio,
            launcher,
            strings,
            secureCore,
            coroutineScope,
            state,
            transport,
            store,
            scope
        )
    }
}

/**
 * During an active call the volume-up key is push-to-talk: press starts recording, release sends
 * it. Outside a call the key is not consumed and keeps its volume role.
 */
internal fun volumeUpPushToTalkEffect(
    context: Context,
    pushToTalkAudio: PushToTalkAudio,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    strings: AppStrings,
    secureCore: SecureCoreBridge,
    coroutineScope: CoroutineScope,
    state: MutableState<AppState>,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    HardwareKeyEvents.setVolumeUpListener { pressed ->
        if (state.value.activeCallPeerId == null) return@setVolumeUpListener false
        // Key repeats while held arrive as further presses; only the first one starts recording.
        if (pressed && !state.value.isRecordingVoice) {
            AppRootContent.onStartVoice(context, pushToTalkAudio, launcher, strings, state)
        } else if (!pressed && state.value.isRecordingVoice) {
            AppRootContent.onVoiceSend(secureCore, strings, coroutineScope, pushToTalkAudio, state, transport, store)
        }
        true
    }
    return VolumeUpDisposable()
}
