/*
 * Sends a call invite to one peer and records the outcome by replacing the shared app state with a
 * copy that carries a new status.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendCallInvite(bridge: SecureCoreBridge, transport: DirectOnionTransport, store: ContactAddressStore, secretKeyB64: String, peerId: String, callSessionId: String, strings: AppStrings, state: MutableState<AppState>) {
    // The invite payload is built from a fixed marker plus the call session id.
    val payload = callCommandPayload("__DRATANIA_CALL_INVITE_V1__", callSessionId)
    // The relay result picks the new state; on rejection the reason itself also goes through
    // strings.ui, just like the fixed prefix text.
    state.value = when (val result = sendTextEnvelope(bridge, transport, store, secretKeyB64, peerId, payload, true)) {
        // Acceptance only confirms delivery, so the outgoing call fields are left unchanged.
        RelayResult.Accepted -> state.value.copy(status = strings.ui("Вызов доставлен. Ждем ответа."))
        // An undelivered call also drops the outgoing call fields
        is RelayResult.Rejected -> state.value.copy(status = strings.ui("Вызов не доставлен") + ": ${strings.ui(result.reason)}", outgoingCallPeerId = null, outgoingCallSessionId = null)
    }
}
