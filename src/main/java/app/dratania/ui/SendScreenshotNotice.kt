/*
 * Sends a localized screenshot-attempt notice to one peer as an ordinary text envelope.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendScreenshotNotice(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    strings: AppStrings
) {
    // The trailing boolean flag is omitted, so its default applies, unlike the chat-left and
    // hangup sends.
    sendTextEnvelope(
        bridge = bridge,
        transport = transport,
        store = store,
        secretKeyB64 = secretKeyB64,
        peerId = peerId,
        payload = strings.ui("Системное уведомление: попытка скриншота.")
    )
}
