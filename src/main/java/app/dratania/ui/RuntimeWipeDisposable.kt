/*
 * Clears the runtime wipe listener when the owning Compose effect is disposed.
 */
package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dratania.RuntimeWipeEvents

internal class RuntimeWipeDisposable : DisposableEffectResult {
    override fun dispose() {
        RuntimeWipeEvents.setListener(null)
    }
}
