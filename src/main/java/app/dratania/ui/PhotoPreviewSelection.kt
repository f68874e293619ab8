/*
 * Pairs photo bytes with an optional peer id and message id; the generated equals compares the
 * byte array by reference, not by content.
 */
package app.dratania.ui

internal data class PhotoPreviewSelection(
    val bytes: ByteArray,
    val savedReceiptPeerId: String?,
    val savedReceiptMessageId: String?,
)
