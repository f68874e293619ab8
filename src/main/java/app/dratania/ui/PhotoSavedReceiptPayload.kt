package app.dratania.ui

import org.json.JSONObject

/**
 * Tells the sender that the photo with [messageId] was saved on this device.
 */
internal fun photoSavedReceiptPayload(messageId: String): String =
    "__DRATANIA_PHOTO_SAVED_V1__" + JSONObject().put("messageId", messageId)
