/*
 * Wraps AppRootContent.onTorBridgesSaved as a no-argument callback that holds settings, strings,
 * scope, app state, Tor runtime and onion inbox.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.SettingsStore
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.LocalOnionInbox
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor parameters follow the same order as the onTorBridgesSaved arguments, so each
 * field is passed in its own position.
 */
internal class TorBridgesSavedAction(
    private val settingsStore: SettingsStore,
    private val strings: AppStrings,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val runtime: AndroidTorRuntime,
    private val inbox: LocalOnionInbox
) : Function0<Unit> {
    override fun invoke() {
        // Each invoke calls onTorBridgesSaved again with the same captured values.
        return AppRootContent.onTorBridgesSaved(
            settingsStore,
            strings,
            coroutineScope,
            state,
            runtime,
            inbox
        )
    }
}
