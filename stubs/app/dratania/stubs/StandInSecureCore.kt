// Stand-in for the native library "secure_core_android" (the three functions of
// app.dratania.NativeSecureCore), written in Kotlin with JDK crypto. ShadowNativeSecureCore hands
// the app's calls to it under Robolectric; a test may call it directly for a peer.
//
// Keys: Ed25519 (device signature) + X25519 (encryption).
// contactId    = base64url-nopad(ed25519 public (32) || x25519 public (32)): enough to encrypt to it.
// secretKeyB64 = base64(ed25519 private || x25519 private || ed25519 public || x25519 public).
// A message is encrypted to the recipient's X25519 key with an ephemeral X25519 key,
// HKDF-SHA256 and AES-256-GCM, and signed with the sender's Ed25519 key.
package app.dratania.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Turns an invite into fresh Ed25519 and X25519 key pairs with a signed registration request,
 * encrypts and signs text envelopes to a contact id, and checks and decrypts them on the receiving
 * side, verifying the signature before any decryption. Each public function catches its failures
 * and returns a JSON string holding either its result fields or a single "error" reason. Sender
 * and receiver must derive the same HKDF key, AAD and signing bytes from the envelope fields, so
 * messageKey, messageAad and messageSigningBytes have to change together.
 */
object StandInSecureCore {
    private const val INVALID_INVITE = "Root-инвайт недействительный, просрочен или поврежден."

    /** The device's keys, read back from a secretKeyB64. */
    class DeviceKeys(val secret: ByteArray) {
        val signingKey = StandInCrypto.privateKey(StandInCrypto.ED25519, secret.copyOfRange(0, 32))
        val agreementKey = StandInCrypto.privateKey(StandInCrypto.X25519, secret.copyOfRange(32, 64))
        val signingPublic: ByteArray = secret.copyOfRange(64, 96)
        val agreementPublic: ByteArray = secret.copyOfRange(96, 128)
        val contactId: String = contactIdOf(signingPublic, agreementPublic)
    }

    fun contactIdOf(signingPublic: ByteArray, agreementPublic: ByteArray): String =
        StandInCrypto.b64url(signingPublic + agreementPublic)

    /** (ed25519 public, x25519 public) of a contact id, or an exception if it is not one. */
    fun publicKeysOf(contactId: String): Pair<ByteArray, ByteArray> {
        val raw = StandInCrypto.unb64any(contactId)
        require(raw.size == 64) { "bad contact id" }
        return raw.copyOfRange(0, 32) to raw.copyOfRange(32, 64)
    }

    fun keysOf(secretKeyB64: String): DeviceKeys {
        val raw = StandInCrypto.unb64(secretKeyB64)
        require(raw.size == 128) { "bad secret key" }
        return DeviceKeys(raw)
    }

    /** The fields of an invite (see RootRegistrar.mintInvite), or null when it can't be decoded. */
    fun decodeInvite(invite: String): JSONObject? = runCatching {
        val json = JSONObject(String(StandInCrypto.unb64any(invite), Charsets.UTF_8))
        json.takeIf { j -> INVITE_FIELDS.all { j.optString(it).isNotBlank() } }
    }.getOrNull()

    /** The bytes the device signature of a registration request covers. */
    fun registrationSigningBytes(request: JSONObject): ByteArray = listOf(
        "dratania-stand-in-registration-v1",
        request.optString("invite"),
        request.optString("stable_id"),
        request.optString("public_key"),
        request.optString("contact_id"),
        request.optString("created_at"),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /** Returns {stableIdB64, publicKeyB64, contactId, registrationRequestJson, secretKeyB64} or {error}. */
    fun createRegistrationPackage(inviteB64: String, rootPublicKeyB64: String): String {
        // The invite is signed by the registrar stand-in's own key, which the registrar checks;
        // rootPublicKeyB64 (the real registrar's key) is not used here.
        val invite = inviteB64.trim()
        if (decodeInvite(invite) == null) return error(INVALID_INVITE)
        return runCatching {
            val signing = StandInCrypto.generate(StandInCrypto.ED25519)
            val agreement = StandInCrypto.generate(StandInCrypto.X25519)
            val signingPublic = StandInCrypto.raw(signing.public)
            val agreementPublic = StandInCrypto.raw(agreement.public)
            val secret = StandInCrypto.raw(signing.private) + StandInCrypto.raw(agreement.private) +
                signingPublic + agreementPublic
            val contactId = contactIdOf(signingPublic, agreementPublic)
            val stableId = StandInCrypto.b64(StandInCrypto.sha256(signingPublic).copyOf(16))
            val publicKey = StandInCrypto.b64(signingPublic)
            val request = JSONObject()
                .put("invite", invite)
                .put("stable_id", stableId)
                .put("public_key", publicKey)
                .put("contact_id", contactId)
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            request.put(
                "device_signature",
                StandInCrypto.b64(StandInCrypto.sign(signing.private, registrationSigningBytes(request))),
            )
            JSONObject()
                .put("stableIdB64", stableId)
                .put("publicKeyB64", publicKey)
                .put("contactId", contactId)
                .put("registrationRequestJson", request.toString())
                .put("secretKeyB64", StandInCrypto.b64(secret))
                .toString()
        }.getOrElse { error("Secure core: ${it.message}") }
    }

    /** Returns {signedRequestJson} (the envelope LocalOnionInbox accepts) or {error}. */
    fun createTextMessageRequest(secretKeyB64: String, recipientContactId: String, message: String): String {
        val keys = runCatching { keysOf(secretKeyB64) }.getOrNull() ?: return error("Секретный ключ аккаунта поврежден.")
        val recipient = recipientContactId.trim()
        val recipientAgreement = runCatching { publicKeysOf(recipient).second }.getOrNull()
            ?: return error("ID контакта поврежден.")
        return runCatching {
            val ephemeral = StandInCrypto.generate(StandInCrypto.X25519)
            val ephemeralPublic = StandInCrypto.raw(ephemeral.public)
            val shared = StandInCrypto.agree(
                ephemeral.private,
                StandInCrypto.publicKey(StandInCrypto.X25519, recipientAgreement),
            )
            val createdAt = System.currentTimeMillis()
            val nonce = StandInCrypto.randomBytes(12)
            val ciphertext = StandInCrypto.aesGcm(
                encrypt = true,
                key = messageKey(shared, ephemeralPublic, recipientAgreement),
                nonce = nonce,
                aad = messageAad(keys.contactId, recipient, createdAt),
                input = message.toByteArray(Charsets.UTF_8),
            )
            val body = JSONObject()
                .put("ephemeral_public_key", StandInCrypto.b64(ephemeralPublic))
                .put("nonce", StandInCrypto.b64(nonce))
                .put("ciphertext", StandInCrypto.b64(ciphertext))
            val envelope = JSONObject()
                .put("version", 1)
                .put("sender_contact_id", keys.contactId)
                .put("recipient_contact_id", recipient)
                .put("created_at", createdAt)
                .put("body", body)
            envelope.put(
                "device_signature",
                StandInCrypto.b64(StandInCrypto.sign(keys.signingKey, messageSigningBytes(envelope))),
            )
            JSONObject().put("signedRequestJson", envelope.toString()).toString()
        }.getOrElse { error("Secure core: ${it.message}") }
    }

    /** Returns {senderContactId, text} or {error}. */
    fun decryptSignedTextMessageRequest(secretKeyB64: String, signedRequestJson: String): String {
        val keys = runCatching { keysOf(secretKeyB64) }.getOrNull() ?: return error("Секретный ключ аккаунта поврежден.")
        val envelope = runCatching { JSONObject(signedRequestJson) }.getOrNull() ?: return error("Пакет поврежден.")
        if (envelope.optString("recipient_contact_id") != keys.contactId) {
            return error("Пакет адресован другому ключу.")
        }
        val sender = envelope.optString("sender_contact_id")
        val senderSigning = runCatching { publicKeysOf(sender).first }.getOrNull() ?: return error("ID отправителя поврежден.")
        val signatureOk = runCatching {
            StandInCrypto.verify(
                StandInCrypto.publicKey(StandInCrypto.ED25519, senderSigning),
                messageSigningBytes(envelope),
                StandInCrypto.unb64(envelope.getString("device_signature")),
            )
        }.getOrDefault(false)
        if (!signatureOk) return error("Подпись отправителя не прошла проверку.")
        return runCatching {
            val body = envelope.getJSONObject("body")
            val ephemeralPublic = StandInCrypto.unb64(body.getString("ephemeral_public_key"))
            val shared = StandInCrypto.agree(
                keys.agreementKey,
                StandInCrypto.publicKey(StandInCrypto.X25519, ephemeralPublic),
            )
            val plain = StandInCrypto.aesGcm(
                encrypt = false,
                key = messageKey(shared, ephemeralPublic, keys.agreementPublic),
                nonce = StandInCrypto.unb64(body.getString("nonce")),
                aad = messageAad(sender, keys.contactId, envelope.getLong("created_at")),
                input = StandInCrypto.unb64(body.getString("ciphertext")),
            )
            JSONObject()
                .put("senderContactId", sender)
                .put("text", String(plain, Charsets.UTF_8))
                .toString()
        }.getOrElse { error("Пакет не удалось расшифровать.") }
    }

    private fun messageKey(shared: ByteArray, ephemeralPublic: ByteArray, recipientAgreement: ByteArray): ByteArray =
        StandInCrypto.hkdf(
            secret = shared,
            salt = ephemeralPublic + recipientAgreement,
            info = "dratania-stand-in-message-key-v1".toByteArray(Charsets.UTF_8),
            length = 32,
        )

    private fun messageAad(sender: String, recipient: String, createdAt: Long): ByteArray =
        "$sender\n$recipient\n$createdAt".toByteArray(Charsets.UTF_8)

    private fun messageSigningBytes(envelope: JSONObject): ByteArray {
        val body = envelope.optJSONObject("body") ?: JSONObject()
        return listOf(
            "dratania-stand-in-message-v1",
            envelope.optString("sender_contact_id"),
            envelope.optString("recipient_contact_id"),
            envelope.optLong("created_at").toString(),
            body.optString("ephemeral_public_key"),
            body.optString("nonce"),
            body.optString("ciphertext"),
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    private fun error(reason: String): String = JSONObject().put("error", reason).toString()

    private val INVITE_FIELDS = listOf("invite_id", "issued_at", "expires_at", "root_signature")
}
