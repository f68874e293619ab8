/*
 * Tells the peer that this side has left, choosing between a call notice and a plain chat notice.
 * send sends once, with no retry, and discards the result of sendTextEnvelope.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

/**
 * Notifies the peer that this side left: the call if one is active with that peer, otherwise the chat.
 */
internal class PeerLeftSender(
    private val callPeerId: String?,
    private val peerId: String,
    private val callSessionId: String?,
    private val secureCore: SecureCoreBridge,
    private val directOnionTransport: DirectOnionTransport,
    private val contactAddressStore: ContactAddressStore,
    private val secretKeyB64: String
) {
    suspend fun send() {
        // The call notice needs an active call with this same peer and a known session id. For
        // example, a call with another peer or a null session falls back to the chat notice.
        if (callPeerId == peerId && callSessionId != null) {
            val payload = callCommandPayload("__DRATANIA_PEER_LEFT_V1__", callSessionId)
            sendTextEnvelope(
                secureCore,
                directOnionTransport,
                contactAddressStore,
                secretKeyB64,
                peerId,
                payload,
                true
            )
        } else {
            sendTextEnvelope(
                secureCore,
                directOnionTransport,
                contactAddressStore,
                secretKeyB64,
                peerId,
                "__DRATANIA_CHAT_LEFT_V1__",
                true
            )
        }
    }
}
