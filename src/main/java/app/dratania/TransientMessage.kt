package app.dratania

/**
 * One message entry. Its generated equals compares the byte array fields by reference, not by
 * content.
 */
data class TransientMessage(
    val id: String? = null,
    val text: String,
    val outgoing: Boolean,
    val voicePcm16: ByteArray? = null,
    val photoJpeg: ByteArray? = null,
    val deliveryStatus: String? = null,
    val senderColorIndex: Int? = null,
)
