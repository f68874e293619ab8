package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.RuntimeWipeEvents
import app.dratania.SecureCoreBridge
import app.dratania.audio.CallAudioRouteController
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are fixed at construction. state is held as MutableState, so the effect reads and writes
 * the current AppState rather than a copy.
 */
internal class RuntimeWipeEffect(
    private val secureCore: SecureCoreBridge,
    private val coroutineScope: CoroutineScope,
    private val audioRouteController: CallAudioRouteController,
    private val pushToTalkAudio: PushToTalkAudio,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport,
    private val store: ContactAddressStore
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Order must match runtimeWipeEffect, with the effect scope last. The result passes
        // straight through.
        return runtimeWipeEffect(
            secureCore,
            coroutineScope,
            audioRouteController,
            pushToTalkAudio,
            state,
            transport,
            store,
            scope
        )
    }
}

/**
 * Hiding the app does what Lock does (ends a call, wipes in-memory messages, returns to the
 * notes screen) and also stops the call audio route.
 */
internal fun runtimeWipeEffect(
    secureCore: SecureCoreBridge,
    coroutineScope: CoroutineScope,
    audioRouteController: CallAudioRouteController,
    pushToTalkAudio: PushToTalkAudio,
    state: MutableState<AppState>,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    RuntimeWipeEvents.setListener {
        AppRootContent.onLockApp(secureCore, coroutineScope, pushToTalkAudio, state, transport, store)
        audioRouteController.stop()
    }
    return RuntimeWipeDisposable()
}
