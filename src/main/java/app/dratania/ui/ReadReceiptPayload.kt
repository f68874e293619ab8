/*
 * Builds a read-receipt string: a fixed marker followed by JSON that holds only the message id.
 */
package app.dratania.ui

import org.json.JSONObject

internal fun readReceiptPayload(messageId: String): String =
    "__DRATANIA_READ_RECEIPT_V1__" + JSONObject().put("messageId", messageId)
