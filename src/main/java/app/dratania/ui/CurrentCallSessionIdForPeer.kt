package app.dratania.ui

import app.dratania.AppState

/**
 * The session of the active, outgoing or incoming call with [peerId], or null when no call is
 * with that peer.
 */
internal fun currentCallSessionIdForPeer(state: AppState, peerId: String): String? = when (peerId) {
    state.activeCallPeerId -> state.activeCallSessionId
    state.outgoingCallPeerId -> state.outgoingCallSessionId
    state.incomingCallPeerId -> state.incomingCallSessionId
    else -> null
}
