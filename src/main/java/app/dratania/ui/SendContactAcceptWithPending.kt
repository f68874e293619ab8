/*
 * Performs the same accept send as the plain variant. On rejection it also reloads the pending
 * outgoing and incoming request IDs from the handshake store into state, so the lists on screen
 * match the store after a failed delivery. Acceptance only updates the status text.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendContactAcceptWithPending(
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
        contactAcceptPayload(state.value.torOnionId)
    )
    // The pending lists are reread from the store rather than edited locally. This function itself
    // never changes the store; it only copies what the store holds at this moment.
    state.value = when (result) {
        RelayResult.Accepted -> state.value.copy(
            status = strings.ui("Подтверждение доставлено. Чат открыт.")
        )
        is RelayResult.Rejected -> state.value.copy(
            outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
            incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
            status = strings.ui("Чат открыт, но подтверждение пока не доставлено") +
                ": " + strings.ui(result.reason)
        )
    }
}
