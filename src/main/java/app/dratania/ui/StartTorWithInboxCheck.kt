/*
 * Starts Tor and probes the onion host it reports, writing each stage into the shared Compose
 * state; status and torStatus always receive the same text. Without a Running host it ends after
 * one update. With one it shows a warming stage and calls checkReceiver, then either marks Tor
 * ready at 100 or restarts the incoming channel and shows the rejection reason.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.network.AndroidTorRuntime
import app.dratania.network.DirectOnionTransport
import app.dratania.network.LocalOnionInbox
import app.dratania.network.RelayResult
import app.dratania.network.TorState

internal suspend fun startTorWithInboxCheck(
    torRuntime: AndroidTorRuntime,
    directOnionTransport: DirectOnionTransport,
    localOnionInbox: LocalOnionInbox,
    state: MutableState<AppState>,
) {
    val torState = torRuntime.start()
    val running = torState as? TorState.Running
    val onionHost = running?.onionHost
    // Failed clears the warmup percent; any other result without a host keeps the value
    // warmupProgressAtLeast gives with 35.
    if (onionHost == null) {
        val message = torStatusText(torState, state.value.languageCode)
        state.value = state.value.copy(
            status = message,
            torStatus = message,
            torOnionId = null,
            torWarmupPercent = if (torState is TorState.Failed) {
                null
            } else {
                warmupProgressAtLeast(state.value.torWarmupPercent, 35)
            },
        )
        return
    }

    // The warming stage is published before the suspending check, so the host and progress are
    // visible while the probe runs.
    val warmingPercent = warmupProgressAtLeast(state.value.torWarmupPercent, 70)
    val warmingStatus = onionWarmupStatus(
        percent = warmingPercent,
        onionHost = onionHost,
        languageCode = state.value.languageCode,
    )
    state.value = state.value.copy(
        status = warmingStatus,
        torStatus = warmingStatus,
        torOnionId = onionHost,
        torWarmupPercent = warmingPercent,
    )
    when (val result = directOnionTransport.checkReceiver(onionHost)) {
        RelayResult.Accepted -> {
            val readyStatus = torReadyStatus(onionHost, state.value.languageCode)
            state.value = state.value.copy(
                status = readyStatus,
                torStatus = readyStatus,
                torOnionId = onionHost,
                torWarmupPercent = 100,
            )
        }

        is RelayResult.Rejected -> {
            // On rejection the host stays in torOnionId, and progress advances from whatever
            // percent the state holds after the check.
            restartIncomingChannel(localOnionInbox)
            val retryPercent = nextOnionWarmupProgress(state.value.torWarmupPercent)
            val status = onionWarmupStatus(
                percent = retryPercent,
                onionHost = onionHost,
                reason = result.reason,
                languageCode = state.value.languageCode,
            )
            state.value = state.value.copy(
                status = status,
                torStatus = status,
                torOnionId = onionHost,
                torWarmupPercent = retryPercent,
            )
        }
    }
}
