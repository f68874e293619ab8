package app.dratania.ui

import android.util.Base64
import org.json.JSONObject

/**
 * A direct-chat photo; the JPEG goes as Base64.
 */
internal fun photoPayload(messageId: String, jpegBytes: ByteArray): String =
    "__DRATANIA_PHOTO_V1__" + JSONObject()
        .put("messageId", messageId)
        .put("jpeg", Base64.encodeToString(jpegBytes, Base64.NO_WRAP))
