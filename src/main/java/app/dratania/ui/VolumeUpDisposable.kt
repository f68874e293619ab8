/*
 * Clears the volume-up key listener when the owning Compose effect is disposed.
 */
package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dratania.HardwareKeyEvents

internal class VolumeUpDisposable : DisposableEffectResult {
    override fun dispose() {
        HardwareKeyEvents.setVolumeUpListener(null)
    }
}
