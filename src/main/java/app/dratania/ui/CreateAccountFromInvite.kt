/*
 * Creates an account from the invite text held in app state and registers it with the root relay;
 * only after the relay accepts is the invite marked consumed and the account persisted. Each
 * outcome writes a new AppState copy, and every final branch clears isNetworkBusy and shows its
 * status through strings.ui.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.AccountCreateResult
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactHandshakeStore
import app.dratania.SecureCoreBridge
import app.dratania.network.RelayClient
import app.dratania.network.RelayResult

internal suspend fun createAccountFromInvite(
    secureCore: SecureCoreBridge,
    strings: AppStrings,
    rootRegistrationClient: RelayClient,
    chatStore: ChatStore,
    contactHandshakeStore: ContactHandshakeStore,
    state: MutableState<AppState>
) {
    // Every branch below clears isNetworkBusy, so the caller can set it first and rely on it being
    // reset.
    when (val result = secureCore.createAccountFromInvite(state.value.inviteText)) {
        is AccountCreateResult.Created -> {
            // This interim status keeps isNetworkBusy unchanged, so the busy flag stays set while
            // registration is awaited.
            state.value = state.value.copy(
                status = strings.ui("Проверяем одноразовый инвайт через Root-регистратор...")
            )

            // The registration request uses the account's prepared JSON and the current
            // languageCode.
            val registration = registerAccountWithRoot(
                rootRegistrationClient,
                result.account.registrationRequestJson,
                state.value.languageCode
            )

            when (registration) {
                RelayResult.Accepted -> {
                    // These two calls run only on Accepted, so a relay rejection never reaches
                    // invite consumption or account persistence.
                    secureCore.markInviteConsumed(state.value.inviteText)
                    secureCore.persistAccount(result.account, result.secretKeyB64)

                    // Chat ids and pending contact requests are reloaded from their stores
                    // together with the new account in one state write.
                    state.value = state.value.copy(
                        isNetworkBusy = false,
                        account = result.account,
                        chatIds = chatStore.readChatIds(),
                        outgoingContactRequests = contactHandshakeStore.readOutgoingPendingIds(),
                        incomingContactRequests = contactHandshakeStore.readIncomingPendingIds(),
                        status = strings.ui("Инвайт принят и сожжен. Аккаунт создан. Подключаем Tor...")
                    )
                }

                is RelayResult.Rejected -> {
                    // On relay rejection the account is never put into state, and the relay's
                    // reason becomes the status.
                    state.value = state.value.copy(
                        isNetworkBusy = false,
                        status = strings.ui(registration.reason)
                    )
                }
            }
        }

        is AccountCreateResult.Rejected -> {
            state.value = state.value.copy(
                isNetworkBusy = false,
                status = strings.ui(result.reason)
            )
        }
    }
}
