/*
 * Draws one chat list row: invoke takes the message at the given index and passes it to
 * MessageBubble with an action from photoOpenHandler, which also receives the shared photo
 * selection state.
 */
package app.dratania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.dratania.TransientMessage

internal class ChatItemContent(
    private val items: List<TransientMessage>,
    private val strings: AppStrings,
    private val isGroupChat: Boolean,
    private val selectedPeerId: String?,
    private val selectedPhoto: MutableState<PhotoPreviewSelection?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The action is cached for this row and rebuilt only when isGroupChat or selectedPeerId
        // changes.
        val messageAction = remember(isGroupChat, selectedPeerId) {
            photoOpenHandler(isGroupChat, selectedPeerId, selectedPhoto)
        }
        MessageBubble(message, strings, messageAction)
    }
}
