package app.dratania.ui

import org.json.JSONObject

/**
 * A chat text with the id that read receipts refer to.
 */
internal fun textMessagePayload(messageId: String, text: String): String =
    "__DRATANIA_TEXT_V1__" + JSONObject().put("messageId", messageId).put("text", text)
