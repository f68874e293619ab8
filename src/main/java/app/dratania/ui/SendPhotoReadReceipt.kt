/*
 * Acknowledges an incoming photo to its sender by sending a read-receipt payload through
 * sendTextEnvelope.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendPhotoReadReceipt(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    message: IncomingTextMessage,
    event: IncomingEvent.Photo
) {
    // The id comes from the photo event, but the recipient comes from message.peerContactId. The
    // two are read from different objects.
    sendTextEnvelope(
        bridge = secureCore,
        transport = directOnionTransport,
        store = contactAddressStore,
        secretKeyB64 = secretKeyB64,
        peerId = message.peerContactId,
        payload = readReceiptPayload(messageId = event.messageId),
        true
    )
}
