// Stand-in for the native library "secure_core_android": a Robolectric shadow of
// app.dratania.NativeSecureCore (registered in src/test/resources/robolectric.properties). Being
// registered also turns the class's System.loadLibrary into a no-op, so isAvailable() is true.
// The work is done by StandInSecureCore.
package app.dratania.stubs

import app.dratania.NativeSecureCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeSecureCore::class)
class ShadowNativeSecureCore {
    companion object {
        @JvmStatic
        @Implementation
        fun createRegistrationPackage(inviteB64: String, rootPublicKeyB64: String): String? =
            StandInSecureCore.createRegistrationPackage(inviteB64, rootPublicKeyB64)

        @JvmStatic
        @Implementation
        fun createTextMessageRequest(secretKeyB64: String, recipientContactId: String, message: String): String? =
            StandInSecureCore.createTextMessageRequest(secretKeyB64, recipientContactId, message)

        @JvmStatic
        @Implementation
        fun decryptSignedTextMessageRequest(secretKeyB64: String, signedRequestJson: String): String? =
            StandInSecureCore.decryptSignedTextMessageRequest(secretKeyB64, signedRequestJson)
    }
}
