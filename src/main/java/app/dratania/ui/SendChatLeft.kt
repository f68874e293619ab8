/*
 * Sends the chat-left marker as a text envelope to the selected peer, passing true as the final
 * argument, as the hangup sends do.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendChatLeft(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    selectedPeerId: String
) {
    sendTextEnvelope(bridge, transport, store, secretKeyB64, selectedPeerId, "__DRATANIA_CHAT_LEFT_V1__", true)
}
