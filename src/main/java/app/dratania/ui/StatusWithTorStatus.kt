package app.dratania.ui

import app.dratania.AppState

/**
 * The status line with the previous Tor text replaced by [torStatus]; any other status text
 * stays in front of it.
 */
internal fun statusWithTorStatus(state: AppState, torStatus: String): String {
    val other = state.status.removeSuffix(state.torStatus).trimEnd()
    return if (other.isEmpty()) torStatus else "$other\n$torStatus"
}
