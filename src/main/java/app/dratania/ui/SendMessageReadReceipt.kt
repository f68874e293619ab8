/*
 * Sends a read receipt for one incoming text message back to its sender by wrapping the given id
 * in a read-receipt payload for sendTextEnvelope.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendMessageReadReceipt(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    message: IncomingTextMessage,
    messageId: String
) {
    // The recipient comes from message, but the acknowledged id is the separate messageId
    // argument. The final true fills the seventh parameter by position.
    sendTextEnvelope(
        bridge = secureCore,
        transport = directOnionTransport,
        store = contactAddressStore,
        secretKeyB64 = secretKeyB64,
        peerId = message.peerContactId,
        payload = readReceiptPayload(messageId = messageId),
        true
    )
}
