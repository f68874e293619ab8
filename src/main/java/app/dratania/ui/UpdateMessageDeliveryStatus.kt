package app.dratania.ui

import app.dratania.AppState

/**
 * Sets the delivery status of the message [messageId], in the open conversation and in any
 * pending one (the chat may have been left while the send was running).
 */
internal fun updateMessageDeliveryStatus(state: AppState, messageId: String, status: String): AppState = state.copy(
    transientMessages = state.transientMessages.map { if (it.id == messageId) it.copy(deliveryStatus = status) else it },
    pendingMessages = state.pendingMessages.mapValues { (_, messages) ->
        messages.map { if (it.id == messageId) it.copy(deliveryStatus = status) else it }
    },
)
