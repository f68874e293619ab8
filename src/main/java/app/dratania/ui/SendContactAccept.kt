/*
 * Sends a contact-accept payload that carries this device's own onion ID to a peer, then turns the
 * delivery outcome into a user-facing status. State is read again after the suspending send, so
 * the copy keeps any fields changed in the meantime and only replaces status.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendContactAccept(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    strings: AppStrings,
    state: MutableState<AppState>
) {
    val result = sendTextEnvelope(
        bridge,
        transport,
        store,
        secretKeyB64,
        peerId,
        contactAcceptPayload(state.value.torOnionId)
    )
    // The outcome alone picks the message. A rejection appends its localized reason after a colon.
    // No handshake lists are touched here.
    state.value = when (result) {
        RelayResult.Accepted -> state.value.copy(
            status = strings.ui("Контакт проверен. Подтверждение доставлено.")
        )
        is RelayResult.Rejected -> state.value.copy(
            status = strings.ui("Чат открыт, но контакт не проверен") + ": " + strings.ui(result.reason)
        )
    }
}
