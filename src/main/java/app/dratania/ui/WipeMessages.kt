package app.dratania.ui

import app.dratania.TransientMessage

/**
 * Zero-fills the photo and voice bytes of [messages] before they are dropped from state.
 */
internal fun wipeMessages(messages: List<TransientMessage>) {
    messages.forEach { message ->
        message.photoJpeg?.fill(0)
        message.voicePcm16?.fill(0)
    }
}
