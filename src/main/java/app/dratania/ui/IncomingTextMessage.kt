package app.dratania.ui

/**
 * Equality compares both peerContactId and text.
 */
internal data class IncomingTextMessage(
    val peerContactId: String,
    val text: String,
)
