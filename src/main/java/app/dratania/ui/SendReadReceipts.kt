/*
 * Sends one read-receipt envelope per message ID to the same peer, one after another, and discards
 * each send's result.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendReadReceipts(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    messageIds: List<String>
) {
    // Each is flagged as a control message. An empty list sends nothing, and a duplicate ID is
    // sent twice.
    messageIds.forEach { messageId ->
        sendTextEnvelope(
            bridge,
            transport,
            store,
            secretKeyB64,
            peerId,
            readReceiptPayload(messageId),
            controlMessage = true
        )
    }
}
