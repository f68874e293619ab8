/*
 * Returns a new random UUID string on every call, used as a call session id.
 */
package app.dratania.ui

import java.util.UUID

internal fun newCallSessionId(): String = UUID.randomUUID().toString()
