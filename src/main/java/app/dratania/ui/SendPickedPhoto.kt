/*
 * Prepares a picked image and sends it either to a group or to one peer, writing progress into the
 * shared app state. anonymizePhotoForSending produces the bytes. A copy goes into the locally
 * shown message, while the original is wrapped in a payload, sent, then zeroed. The delivery label
 * is then updated through the message id, and the status line reports the outcome.
 */
package app.dratania.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.TransientMessage
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun sendPickedPhoto(
    context: Context,
    uri: Uri,
    strings: AppStrings,
    group: GroupChat?,
    ownId: String,
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    ownOnionId: String?,
    peerId: String?,
    state: MutableState<AppState>
) {
    val prepared = anonymizePhotoForSending(
        context = context.applicationContext,
        uri = uri
    )
    // A null result means the image could not be prepared, so the user gets a status hint and
    // nothing is sent or added to the chat.
    if (prepared == null) {
        state.value = state.value.copy(
            status = strings.ui("Не удалось подготовить фото. Выберите изображение поменьше.")
        )
        return
    }

    val messageId = newMessageId()
    // The shown message needs its own copy, because prepared is filled with zeros after sending
    // and would otherwise blank the preview.
    val preparedBytes = prepared.copyOf()

    // A group takes precedence, so peerId is ignored whenever group is non-null.
    if (group != null) {
        state.value = addGroupTransientMessage(
            state = state.value.copy(status = strings.ui("Отправка фото в группу...")),
            groupId = group.id,
            memberIds = group.memberIds,
            senderId = ownId,
            text = strings.ui("Фото"),
            outgoing = true,
            messageId = messageId,
            photoJpeg = preparedBytes,
            deliveryStatus = strings.ui("Отправлено")
        )
        val payload = groupPhotoPayload(
            groupId = group.id,
            messageId = messageId,
            jpegBytes = prepared,
            senderOnionId = ownOnionId
        )
        val (sent, total) = sendGroupTextEnvelope(
            bridge = secureCore,
            transport = directOnionTransport,
            store = contactAddressStore,
            secretKeyB64 = secretKeyB64,
            group = group,
            senderId = ownId,
            payload = payload
        )
        // Wipe the plaintext photo bytes once sent.
        prepared.fill(0)
        state.value = updateMessageDeliveryStatus(
            state = state.value,
            messageId = messageId,
            status = strings.ui("Доставлено") + " $sent/$total"
        ).copy(
            status = if (sent == total) {
                ""
            } else {
                // For example, reaching 2 of 3 members gives the label ending "2/3" plus a
                // partial-delivery status, while full delivery clears the status.
                strings.ui("Фото доставлено не всем") + ": $sent/$total."
            }
        )
        return
    }

    // With no group and no peer, the function returns without changing state.
    if (peerId == null) return
    state.value = state.value.copy(
        status = strings.ui("Отправка фото..."),
        transientMessages = state.value.transientMessages + TransientMessage(
            id = messageId,
            text = strings.ui("Фото"),
            outgoing = true,
            photoJpeg = preparedBytes,
            deliveryStatus = strings.ui("Отправлено")
        )
    )
    val payload = photoPayload(messageId = messageId, jpegBytes = prepared)
    val result = sendTextEnvelope(
        bridge = secureCore,
        transport = directOnionTransport,
        store = contactAddressStore,
        secretKeyB64 = secretKeyB64,
        peerId = peerId,
        payload = payload
    )
    // Wipe the plaintext photo bytes once sent.
    prepared.fill(0)
    // Accepted clears the status line, while a rejection marks the message undelivered and shows
    // the relay's reason as the status.
    state.value = when (result) {
        RelayResult.Accepted -> updateMessageDeliveryStatus(
            state = state.value,
            messageId = messageId,
            status = strings.ui("Доставлено")
        ).copy(status = "")
        is RelayResult.Rejected -> updateMessageDeliveryStatus(
            state = state.value,
            messageId = messageId,
            status = strings.ui("Не доставлено")
        ).copy(status = strings.ui(result.reason))
    }
}
