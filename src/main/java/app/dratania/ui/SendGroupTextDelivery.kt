/*
 * Sends one text to the group and records how many deliveries were accepted out of the total. The
 * count is written both on the message's delivery label and, when delivery is incomplete, in the
 * status line.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendGroupTextDelivery(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    group: GroupChat,
    ownId: String,
    messageId: String,
    text: String,
    ownOnionId: String?,
    strings: AppStrings,
    stateHolder: MutableState<AppState>,
) {
    // The group payload carries the group id, message id, text and own onion id, which may be
    // null.
    val payload = groupTextPayload(group.id, messageId, text, ownOnionId)
    val (accepted, total) = sendGroupTextEnvelope(
        secureCore,
        directOnionTransport,
        contactAddressStore,
        secretKeyB64,
        group,
        ownId,
        payload,
    )
    stateHolder.value = updateMessageDeliveryStatus(stateHolder.value,
        messageId,
        strings.ui("Доставлено") + " $accepted/$total",
    ).let { state ->
        if (accepted == total) {
            state.copy(status = "")
        } else {
            state.copy(status = strings.ui("Часть участников сейчас недоступна") + ": ${strings.ui("доставлено")} $accepted/$total.")
        }
    }
}
