/*
 * Stops Tor, waits 900 ms, starts the local inbox, then starts Tor again and writes its status,
 * onion host and warmup percent into the shared state.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.LocalOnionInbox
import app.dratania.network.TorState
import kotlinx.coroutines.delay

internal suspend fun restartTorAndInbox(
    torRuntime: AndroidTorRuntime,
    localOnionInbox: LocalOnionInbox,
    state: MutableState<AppState>,
) {
    torRuntime.stop()
    delay(900)
    localOnionInbox.start()
    val torState = torRuntime.start()
    val running = torState as? TorState.Running
    val onionHost = running?.onionHost
    val torStatus = torStatusText(torState, state.value.languageCode)
    // The percent is 100 exactly when a Running host exists; otherwise host and percent both
    // become null.
    state.value = state.value.copy(
        status = statusWithTorStatus(state.value, torStatus),
        torStatus = torStatus,
        torOnionId = onionHost,
        torWarmupPercent = onionHost?.let { 100 },
    )
}
