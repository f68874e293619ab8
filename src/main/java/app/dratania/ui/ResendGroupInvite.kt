/*
 * Resends a group invite to one member and reports the outcome in the app status line. The relay
 * result picks the status text, and a rejection adds the localized reason after a colon. Nothing
 * is returned to the caller.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AppState
import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

internal suspend fun resendGroupInvite(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    group: GroupChat,
    ownId: String,
    ownOnionId: String?,
    memberId: String,
    strings: AppStrings,
    stateHolder: MutableState<AppState>,
) {
    // The invite goes to one member only, and the outcome touches only status; delivery
    // status and isNetworkBusy stay as they were.
    val newState = when (
        val result = sendGroupInviteToMember(
            secureCore,
            directOnionTransport,
            contactAddressStore,
            secretKeyB64,
            group,
            ownId,
            ownOnionId,
            memberId,
        )
    ) {
        RelayResult.Accepted -> {
            // On acceptance only the status changes to a fixed localized confirmation. Every other
            // field is copied from the current state.
            stateHolder.value.copy(status = strings.ui("Приглашение отправлено повторно."))
        }
        is RelayResult.Rejected -> {
            // The reason from the relay also goes through strings.ui, so it is localized just like
            // the fixed prefix.
            stateHolder.value.copy(status = strings.ui("Повторное приглашение не доставлено") + ": ${strings.ui(result.reason)}")
        }
    }
    // The copy is built from the state read after the send returns, so changes made while the send
    // was suspended are kept.
    stateHolder.value = newState
}
