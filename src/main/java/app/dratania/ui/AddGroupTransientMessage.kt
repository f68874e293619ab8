package app.dratania.ui

import app.dratania.AppState
import app.dratania.TransientMessage

/**
 * Adds a group message, colored by the sender's place in [memberIds]. It goes to the open
 * conversation when [groupId] is the selected group, else to pendingMessages[groupId], which
 * opening the group shows.
 */
internal fun addGroupTransientMessage(
    state: AppState,
    groupId: String,
    memberIds: List<String>,
    senderId: String,
    text: String,
    outgoing: Boolean,
    messageId: String?,
    photoJpeg: ByteArray? = null,
    deliveryStatus: String? = null,
): AppState {
    val message = TransientMessage(
        id = messageId,
        text = text,
        outgoing = outgoing,
        photoJpeg = photoJpeg,
        deliveryStatus = deliveryStatus,
        senderColorIndex = memberIds.indexOf(senderId).takeIf { it >= 0 },
    )
    return if (state.selectedGroupId == groupId) {
        state.copy(transientMessages = state.transientMessages + message)
    } else {
        state.copy(pendingMessages = state.pendingMessages + (groupId to state.pendingMessages[groupId].orEmpty() + message))
    }
}
