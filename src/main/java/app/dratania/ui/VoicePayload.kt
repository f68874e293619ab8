package app.dratania.ui

import android.util.Base64
import org.json.JSONObject

/**
 * One push-to-talk clip of the call [callSessionId]: 16-bit mono PCM at 16 kHz, as Base64.
 */
internal fun voicePayload(callSessionId: String, pcm16: ByteArray): String =
    "__DRATANIA_VOICE_V1__" + JSONObject()
        .put("callSessionId", callSessionId)
        .put("pcm16", Base64.encodeToString(pcm16, Base64.NO_WRAP))
