/*
 * Binds to the secure_core_android native library, which loads once when the object is first used.
 * A load failure is captured rather than thrown.
 */
package app.dratania

object NativeSecureCore {
    private val loaded = runCatching {
        System.loadLibrary("secure_core_android")
    }.isSuccess

    /**
     * If this is false, calling the external functions throws UnsatisfiedLinkError, so callers
     * should check it first.
     */
    fun isAvailable(): Boolean = loaded

    @JvmStatic
    external fun createRegistrationPackage(inviteB64: String, rootPublicKeyB64: String): String?

    @JvmStatic
    external fun createTextMessageRequest(secretKeyB64: String, recipientContactId: String, message: String): String?

    @JvmStatic
    external fun decryptSignedTextMessageRequest(secretKeyB64: String, signedRequestJson: String): String?
}
