/*
 * Asks a peer to clear the chat by sending a fixed marker string as a text envelope.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendClearChat(bridge: SecureCoreBridge, transport: DirectOnionTransport, store: ContactAddressStore, secretKeyB64: String, peerId: String) {
    // The relay result is not inspected, and no state or status changes.
    sendTextEnvelope(bridge, transport, store, secretKeyB64, peerId, "__DRATANIA_CLEAR_CHAT_V1__")
}
