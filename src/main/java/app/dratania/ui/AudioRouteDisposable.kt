/*
 * Stops the call audio route controller when the Compose effect that returned this result is
 * disposed.
 */
package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dratania.audio.CallAudioRouteController

internal class AudioRouteDisposable(
    private val callAudioRouteController: CallAudioRouteController
) : DisposableEffectResult {
    override fun dispose() {
        callAudioRouteController.stop()
    }
}
