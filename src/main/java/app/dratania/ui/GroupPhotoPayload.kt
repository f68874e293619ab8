package app.dratania.ui

import android.util.Base64
import org.json.JSONObject

/**
 * A group photo; [senderOnionId] is the sender's onion address, as for group texts.
 */
internal fun groupPhotoPayload(groupId: String, messageId: String, jpegBytes: ByteArray, senderOnionId: String?): String =
    "__DRATANIA_GROUP_PHOTO_V1__" + JSONObject()
        .put("groupId", groupId)
        .put("messageId", messageId)
        .put("jpeg", Base64.encodeToString(jpegBytes, Base64.NO_WRAP))
        .apply { senderOnionId?.let { put("senderOnionId", it) } }
