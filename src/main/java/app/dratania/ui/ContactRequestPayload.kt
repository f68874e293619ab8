package app.dratania.ui

import org.json.JSONObject

/**
 * A contact request carrying the sender's own onion address, so the peer can answer. A null
 * address is left out.
 */
internal fun contactRequestPayload(onionId: String?): String =
    "__DRATANIA_CONTACT_REQUEST_V1__" + JSONObject().apply { onionId?.let { put("onionId", it) } }
