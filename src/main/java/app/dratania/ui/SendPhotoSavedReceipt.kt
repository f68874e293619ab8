/*
 * Sends a peer a saved-photo receipt built only from the message id, through sendTextEnvelope.
 * Whatever the send returns is ignored, and app state stays untouched.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendPhotoSavedReceipt(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    messageId: String,
) {
    sendTextEnvelope(
        secureCore,
        directOnionTransport,
        contactAddressStore,
        secretKeyB64,
        peerId,
        photoSavedReceiptPayload(messageId),
        true,
    )
}
