package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeStore
import app.dratania.GroupStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * A zero-argument callback: each invoke repeats the whole onDeleteChatOrGroup call with the stores,
 * scope and transport captured at construction.
 */
internal class DeleteChatOrGroupAction(
    private val secureCore: SecureCoreBridge,
    private val groupStore: GroupStore,
    private val strings: AppStrings,
    private val chatStore: ChatStore,
    private val contactHandshakeStore: ContactHandshakeStore,
    private val contactAddressStore: ContactAddressStore,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport
) : Function0<Unit> {
    override fun invoke() {
        // Order must match onDeleteChatOrGroup. secureCore and groupStore lead here, unlike
        // AddContactAction.
        return AppRootContent.onDeleteChatOrGroup(
            secureCore,
            groupStore,
            strings,
            chatStore,
            contactHandshakeStore,
            contactAddressStore,
            coroutineScope,
            state,
            transport
        )
    }
}
