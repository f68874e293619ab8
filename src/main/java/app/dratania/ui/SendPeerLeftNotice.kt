/*
 * Tells a peer that this side left a call session. It builds a call command from a fixed marker
 * and the session id, sends it through sendTextEnvelope, and ignores the result.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendPeerLeftNotice(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    callSessionId: String,
) {
    sendTextEnvelope(
        secureCore,
        directOnionTransport,
        contactAddressStore,
        secretKeyB64,
        peerId,
        callCommandPayload("__DRATANIA_PEER_LEFT_V1__", callSessionId),
        true,
    )
}
