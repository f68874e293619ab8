/*
 * Sends a direct text message to one peer and writes the outcome into app state. The relay result
 * picks the message's delivery label and decides whether the status line is emptied or set to the
 * rejection reason.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendTextDelivery(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    peerId: String,
    messageId: String,
    text: String,
    strings: AppStrings,
    stateHolder: MutableState<AppState>,
) {
    // This payload holds only the message id and text. Unlike the group path, no onion id is
    // included.
    val payload = textMessagePayload(messageId, text)
    // The when is exhaustive over RelayResult, and both branches clear isNetworkBusy, so the busy
    // flag resets on success and on rejection alike.
    val newState = when (val result = sendTextEnvelope(secureCore, directOnionTransport, contactAddressStore, secretKeyB64, peerId, payload)) {
        RelayResult.Accepted -> {
            updateMessageDeliveryStatus(stateHolder.value,
                messageId,
                strings.ui("Доставлено"),
            ).copy(status = "", isNetworkBusy = false)
        }
        is RelayResult.Rejected -> {
            updateMessageDeliveryStatus(stateHolder.value,
                messageId,
                strings.ui("Не доставлено"),
            ).copy(status = strings.ui(result.reason), isNetworkBusy = false)
        }
    }
    // The new state is derived from the value read after the send, so edits made while the send
    // was suspended survive.
    stateHolder.value = newState
}
