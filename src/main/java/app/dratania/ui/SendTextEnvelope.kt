package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.CoreJsonResult
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

/**
 * Encrypts one app message for [peerId] through the secure core and posts the envelope to the
 * peer's onion inbox. Control messages (receipts, call commands) take the fast send path.
 */
internal suspend fun sendTextEnvelope(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    payload: String,
    controlMessage: Boolean = false,
): RelayResult {
    // Without a stored onion address the peer can't be reached, so nothing is encrypted.
    val onionId = store.readOnionId(peerId) ?: return RelayResult.Rejected("Onion ID собеседника не найден.")
    return when (val request = bridge.createTextMessageRequest(secretKeyB64, peerId, payload)) {
        is CoreJsonResult.Rejected -> RelayResult.Rejected(request.reason)
        is CoreJsonResult.Created -> if (controlMessage) {
            transport.sendEnvelopeFast(onionId, request.json)
        } else {
            transport.sendEnvelope(onionId, request.json)
        }
    }
}
