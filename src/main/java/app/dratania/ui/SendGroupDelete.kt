/*
 * Builds a group-delete command and sends it to every other member of the chat at once through
 * sendGroupTextEnvelope. It then writes the accepted count over the tried count into the status
 * line.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendGroupDelete(bridge: SecureCoreBridge, transport: DirectOnionTransport, store: ContactAddressStore, secretKeyB64: String, chat: GroupChat, ownId: String, strings: AppStrings, state: MutableState<AppState>) {
    // The payload carries only the group id.
    val payload = groupDeletePayload(chat.id)
    // total leaves out ownId and duplicate member ids, so a group whose only member is the owner
    // reports 0/0.
    val (accepted, total) = sendGroupTextEnvelope(bridge, transport, store, secretKeyB64, chat, ownId, payload)
    // "4/5" means four of five members got the command.
    state.value = state.value.copy(status = strings.ui("Команда удаления группы доставлена") + " $accepted/$total.")
}
