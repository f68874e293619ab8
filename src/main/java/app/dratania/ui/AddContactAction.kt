/*
 * Packs the eight values that onAddContact needs into a Function0, so the add-contact handler can
 * be passed as a plain no-argument callback. Each invoke forwards them to
 * AppRootContent.onAddContact.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState
import app.dratania.AppState
import app.dratania.ChatStore
import app.dratania.ContactAddressStore
import app.dratania.ContactHandshakeStore
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import kotlinx.coroutines.CoroutineScope

/**
 * Field order differs from DeleteChatOrGroupAction: strings comes second and there is no
 * groupStore, so constructor calls cannot be copied between them.
 */
internal class AddContactAction(
    private val secureCore: SecureCoreBridge,
    private val strings: AppStrings,
    private val contactAddressStore: ContactAddressStore,
    private val coroutineScope: CoroutineScope,
    private val contactHandshakeStore: ContactHandshakeStore,
    private val chatStore: ChatStore,
    private val state: MutableState<AppState>,
    private val transport: DirectOnionTransport
) : Function0<Unit> {
    override fun invoke() {
        // The call order differs from the constructor order: transport moves from last to fifth,
        // between coroutineScope and contactHandshakeStore. Any reordering must keep this mapping.
        return AppRootContent.onAddContact(
            secureCore,
            strings,
            contactAddressStore,
            coroutineScope,
            transport,
            contactHandshakeStore,
            chatStore,
            state
        )
    }
}
