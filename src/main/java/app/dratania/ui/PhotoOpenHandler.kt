/*
 * Builds the handler that puts an opened message's photo into the preview selection, ignoring
 * messages without photo bytes.
 */
package app.dratania.ui

import androidx.compose.runtime.MutableState

import app.dratania.TransientMessage

internal fun photoOpenHandler(
    isGroupChat: Boolean,
    selectedPeerId: String?,
    selectedPhoto: MutableState<PhotoPreviewSelection?>
): (TransientMessage) -> Unit = { openedMessage ->
    openedMessage.photoJpeg?.let { photo ->
        // Only incoming direct-chat photos keep a peer and message reference.
        val peerId = selectedPeerId.takeIf { !isGroupChat && !openedMessage.outgoing }
        // The receipt message id is set only alongside a peer id, so group or outgoing photos
        // leave both null.
        selectedPhoto.value = PhotoPreviewSelection(
            bytes = photo,
            savedReceiptPeerId = peerId,
            savedReceiptMessageId = if (peerId != null) openedMessage.id else null
        )
    }
}
