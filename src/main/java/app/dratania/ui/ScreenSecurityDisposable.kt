/*
 * Clears the screen security listener when the owning Compose effect is disposed.
 */
package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dratania.ScreenSecurityEvents

internal class ScreenSecurityDisposable : DisposableEffectResult {
    override fun dispose() {
        ScreenSecurityEvents.setListener(null)
    }
}
