/*
 * Stops the local onion inbox when the Compose effect that returned this result is disposed.
 */
package app.dratania.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dratania.network.LocalOnionInbox

internal class OnionInboxDisposable(
    private val localOnionInbox: LocalOnionInbox
) : DisposableEffectResult {
    override fun dispose() {
        localOnionInbox.stop()
    }
}
