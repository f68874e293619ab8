package app.dratania.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.audio.CallAudioRouteController
import app.dratania.audio.PushToTalkAudio
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are fixed at construction. state is held as MutableState, so the effect reads and writes
 * the current AppState rather than a copy.
 */
internal class AppRootLambda56(
    private val secureCore: SecureCoreBridge,
    private val coroutineScope: CoroutineScope,
    private val audioRouteController: CallAudioRouteController,
    private val pushToTalkAudio: PushToTalkAudio,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport,
    private val store: ContactAddressStore
) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(p1: DisposableEffectScope): Any? {
        // Order must match appRootLambda56, with the effect scope last. The result passes straight
        // through.
        return appRootLambda56(
            secureCore,
            coroutineScope,
            audioRouteController,
            pushToTalkAudio,
            state,
            transport,
            store,
            p1
        )
    }
}
