package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.ScreenSecurityEvents
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScreenSecurityEffect(
    private val secureCore: SecureCoreBridge,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport,
    private val store: ContactAddressStore,
    private val strings: AppStrings
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Runs when the enclosing effect starts. The result of screenSecurityEffect is returned
     * unchanged, so any cleanup it carries belongs to that function.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return screenSecurityEffect(
            secureCore,
            coroutineScope,
            state,
            transport,
            store,
            strings,
            scope
        )
    }
}

/**
 * A detected screen capture sends a notice to the peer of the open direct chat; without an open
 * chat or a key nothing is sent.
 */
internal fun screenSecurityEffect(
    secureCore: SecureCoreBridge,
    coroutineScope: CoroutineScope,
    state: MutableState<AppState>,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    strings: AppStrings,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    ScreenSecurityEvents.setListener {
        val peerId = state.value.selectedChatId
        val secretKey = secureCore.currentSecretKeyB64()
        if (peerId != null && secretKey != null) {
            coroutineScope.launch { sendScreenshotNotice(secureCore, transport, store, secretKey, peerId, strings) }
        }
    }
    return ScreenSecurityDisposable()
}
