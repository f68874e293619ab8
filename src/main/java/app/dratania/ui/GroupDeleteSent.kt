package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun groupDeleteSent(bridge: SecureCoreBridge, transport: DirectOnionTransport, store: ContactAddressStore, secretKeyB64: String, chat: GroupChat, ownId: String, strings: AppStrings, state: MutableState<AppState>) {
    // The payload carries only the group id.
    val payload = groupDeletePayload(chat.id)
    val (delivered, failed) = sendGroupTextEnvelope(bridge, transport, store, secretKeyB64, chat, ownId, payload)
    // "5/0" means five members got the command and none failed.
    state.value = state.value.copy(message = strings.ui("Команда удаления группы доставлена") + " $delivered/$failed.")
}
