package app.dratania.ui

import app.dratania.AppState

/**
 * The peer of the call in progress: active, else outgoing, else incoming.
 */
internal fun currentCallPeerId(state: AppState): String? =
    state.activeCallPeerId ?: state.outgoingCallPeerId ?: state.incomingCallPeerId
