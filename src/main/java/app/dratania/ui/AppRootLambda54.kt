package app.dratania.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

internal class AppRootLambda54(
    private val secureCore: SecureCoreBridge,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport,
    private val store: ContactAddressStore,
    private val strings: AppStrings
) : Function1<DisposableEffectScope, Any?> {
    /**
     * Runs when the enclosing effect starts. The result of appRootLambda54 is returned unchanged,
     * so any cleanup it carries belongs to that function.
     */
    override fun invoke(p1: DisposableEffectScope): Any? {
        return appRootLambda54(
            secureCore,
            coroutineScope,
            state,
            transport,
            store,
            strings,
            p1
        )
    }
}
