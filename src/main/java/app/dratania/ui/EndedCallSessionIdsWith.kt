package app.dratania.ui

import app.dratania.AppState

/**
 * endedCallSessionIds with [callSessionId] added last, keeping only the 32 newest, so a late
 * invite of an ended call can be ignored. A null id leaves the list as it is.
 */
internal fun endedCallSessionIdsWith(state: AppState, callSessionId: String?): List<String> {
    if (callSessionId == null) return state.endedCallSessionIds
    return (state.endedCallSessionIds - callSessionId + callSessionId).takeLast(32)
}
