package app.dratania.ui

import app.dratania.network.LocalOnionInbox

/**
 * Stops the local onion inbox and starts it again on the same port.
 */
internal fun restartIncomingChannel(localOnionInbox: LocalOnionInbox) {
    localOnionInbox.stop()
    localOnionInbox.start()
}
