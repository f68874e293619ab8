/*
 * Broadcasts a group invite for one chat and writes the delivery tally into the shared app state's
 * status.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport

internal suspend fun sendGroupInvite(bridge: SecureCoreBridge, transport: DirectOnionTransport, store: ContactAddressStore, secretKeyB64: String, chat: GroupChat, ownId: String, ownOnionId: String?, strings: AppStrings, state: MutableState<AppState>) {
    // The returned pair is destructured in order, with the delivered count first and the failed
    // count second.
    val (delivered, failed) = broadcastGroupInvite(bridge, transport, store, secretKeyB64, chat, ownId, ownOnionId)
    // The numbers are delivered and failed, not delivered out of total: 3 delivered and 1 failed
    // shows "3/1.".
    state.value = state.value.copy(status = strings.ui("Приглашение в группу доставлено") + " $delivered/$failed.")
}
