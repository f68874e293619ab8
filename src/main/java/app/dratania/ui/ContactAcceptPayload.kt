package app.dratania.ui

import org.json.JSONObject

/**
 * A contact accept carrying the sender's own onion address; a null address is left out.
 */
internal fun contactAcceptPayload(onionId: String?): String =
    "__DRATANIA_CONTACT_ACCEPT_V1__" + JSONObject().apply { onionId?.let { put("onionId", it) } }
