package app.dratania.ui

import org.json.JSONObject

/**
 * A group text. The sender's onion address lets members who are not its contacts answer it.
 */
internal fun groupTextPayload(groupId: String, messageId: String, text: String, ownOnionId: String?): String =
    "__DRATANIA_GROUP_TEXT_V1__" + JSONObject()
        .put("groupId", groupId)
        .put("messageId", messageId)
        .put("text", text)
        .apply { ownOnionId?.let { put("senderOnionId", it) } }
