/*
 * Sends the call-hangup command for this call session to the peer once, with no retry. It discards
 * the result of sendTextEnvelope, so a failed delivery is never reported to the caller.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

/**
 * Sends the call-hangup command for the current call session.
 */
internal class CallHangupSender(
    private val secureCore: SecureCoreBridge,
    private val directOnionTransport: DirectOnionTransport,
    private val contactAddressStore: ContactAddressStore,
    private val secretKeyB64: String,
    private val peerId: String,
    private val callSessionId: String
) {
    suspend fun send() {
        val payload = callCommandPayload("__DRATANIA_CALL_HANGUP_V1__", callSessionId)
        sendTextEnvelope(
            secureCore,
            directOnionTransport,
            contactAddressStore,
            secretKeyB64,
            peerId,
            payload,
            true
        )
    }
}
