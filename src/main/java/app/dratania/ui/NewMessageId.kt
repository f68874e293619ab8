package app.dratania.ui

import java.util.UUID

/**
 * A random id for a message (also used for note ids); receipts refer to it.
 */
internal fun newMessageId(): String = UUID.randomUUID().toString()
