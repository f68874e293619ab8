package app.dratania.ui

import app.dratania.AppState

/**
 * The session of the call in progress, in the same order as currentCallPeerId.
 */
internal fun currentCallSessionId(state: AppState): String? =
    state.activeCallSessionId ?: state.outgoingCallSessionId ?: state.incomingCallSessionId
