/*
 * Sends hangup and peer-left commands for one call session to a peer, repeating both commands
 * across four rounds.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

import kotlinx.coroutines.delay

internal suspend fun sendCallHangup(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    callSessionId: String
) {
    repeat(4) { attempt ->
        sendTextEnvelope(bridge, transport, store, secretKeyB64, peerId, callCommandPayload("__DRATANIA_CALL_HANGUP_V1__", callSessionId), true)
        sendTextEnvelope(bridge, transport, store, secretKeyB64, peerId, callCommandPayload("__DRATANIA_PEER_LEFT_V1__", callSessionId), true)
        // Waits only between rounds: three pauses of 1.2 s, 3.6 s in all, and none after the
        // fourth.
        if (attempt < 3) delay(1_200)
    }
}
