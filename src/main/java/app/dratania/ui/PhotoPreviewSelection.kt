package app.dratania.ui

/**
 * Generated equals compares bytes by array reference, so same-content copies differ.
 */
private data class PhotoPreviewSelection(
    val bytes: ByteArray,
    val savedReceiptPeerId: String?,
    val savedReceiptMessageId: String?,
)
