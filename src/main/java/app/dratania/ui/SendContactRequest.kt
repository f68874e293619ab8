/*
 * Sends a contact request carrying this device's onion ID and reports delivery in the status line.
 * When the relay rejects it, the local pending request for that peer is cancelled and the pending
 * lists are reread. This keeps the UI from showing a request that never left the device.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendContactRequest(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    strings: AppStrings,
    contactHandshakeStore: ContactHandshakeStore,
    state: MutableState<AppState>
) {
    val result = sendTextEnvelope(
        bridge,
        transport,
        store,
        secretKeyB64,
        peerId,
        contactRequestPayload(state.value.torOnionId)
    )
    state.value = when (result) {
        // Acceptance leaves the pending entry in place, because the chat opens only once the peer
        // adds this ID.
        RelayResult.Accepted -> state.value.copy(
            status = strings.ui("Запрос доставлен. Чат откроется, когда собеседник добавит ваш ID.")
        )
        is RelayResult.Rejected -> {
            // This must run before the reads below. Reversed, the copy would take a stale outgoing
            // list that still holds peerId.
            contactHandshakeStore.cancelUndeliveredLocalRequest(peerId)
            state.value.copy(
                outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                status = strings.ui("Запрос не доставлен через Tor") + ": " + strings.ui(result.reason)
            )
        }
    }
}
