package app.dratania.ui

/**
 * Private to this file; equality compares both peerContactId and text.
 */
private data class IncomingTextMessage(
    val peerContactId: String,
    val text: String,
)
