/*
 * Delivers the call-accept command for one call session to the peer and reports the outcome in the
 * shared app state. send builds the payload with callCommandPayload and hands it to
 * sendTextEnvelope. It writes a status into state.value only when the peer accepts or the last
 * attempt is rejected.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult
import kotlinx.coroutines.delay

/**
 * Sends the call-accept command, retrying up to four times with a pause between attempts.
 */
internal class CallAcceptSender(
    private val secureCore: SecureCoreBridge,
    private val directOnionTransport: DirectOnionTransport,
    private val contactAddressStore: ContactAddressStore,
    private val secretKeyB64: String,
    private val peerId: String,
    private val callSessionId: String,
    private val strings: AppStrings,
    private val state: MutableState<AppState>
) {
    suspend fun send() {
        // Attempts are numbered 0 to 3, and pauses follow attempts 0, 1 and 2 only. If nothing is
        // accepted, the call waits 6 seconds in total before returning.
        repeat(4) { attempt ->
            val payload = callCommandPayload("__DRATANIA_CALL_ACCEPT_V1__", callSessionId)
            val result =
                sendTextEnvelope(
                    secureCore,
                    directOnionTransport,
                    contactAddressStore,
                    secretKeyB64,
                    peerId,
                    payload,
                    true
                )
            if (result is RelayResult.Accepted) {
                state.value =
                    state.value.copy(
                        status =
                            strings
                                .ui("Канал связи открыт. Подтверждение доставлено.")
                    )
                return
            }
            // On the last attempt, only a Rejected result changes the status, with its reason
            // appended. Any other result that is not accepted leaves state.value as it was.
            if (attempt < 3) {
                delay(2_000)
            } else if (result is RelayResult.Rejected) {
                state.value =
                    state.value.copy(
                        status =
                            strings
                                .ui("Канал открыт локально, но подтверждение не доставлено") +
                                ": " +
                                strings.ui(result.reason)
                    )
            }
        }
    }
}
