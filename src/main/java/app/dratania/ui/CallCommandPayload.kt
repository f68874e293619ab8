package app.dratania.ui

import org.json.JSONObject

/**
 * A call command: the marker followed by a JSON object with the call session id, for example
 * `__DRATANIA_CALL_INVITE_V1__{"callSessionId":"…"}`.
 */
internal fun callCommandPayload(marker: String, sessionId: String): String =
    marker + JSONObject().put("callSessionId", sessionId)
