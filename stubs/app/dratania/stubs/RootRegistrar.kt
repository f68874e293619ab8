// Stand-in for the Root registrar server behind app.dratania.network.RelayClient
// (POST /v1/register). It is published only as an onion, through StandInOnionNetwork, always
// under REGISTRAR_ONION (the value of the app's R.string.root_registrar_url), unless another name
// is given. It mints one-time invites signed with its own stand-in Ed25519 key (kept in
// "<shared dir>/root-registrar/") and checks signature, time format, expiry, single use
// (persisted there too) and the device signature of the registration request.
//
// main: `serve [--onion <name>.onion]` | `mint [--days <n>]`.
package app.dratania.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object RootRegistrar {
    const val REGISTRAR_ONION = "kx7m6zoyup2hsni5erfmd4slfo666p72auzhrglmh6aqgr2r2rzjqzhl.onion"
    const val REGISTRAR_URL = "http://$REGISTRAR_ONION"
    private const val KEY_FILE = "root_ed25519.key"
    private const val USED_FILE = "used-invites.txt"
    private val DEFAULT_VALIDITY: Duration = Duration.ofDays(7)

    fun stateDir(): File = File(StandInOnionNetwork.sharedDir(), "root-registrar").apply { mkdirs() }

    /** The registrar's raw key (32 private || 32 public), made on first use. */
    @Synchronized
    private fun key(): ByteArray {
        val file = File(stateDir(), KEY_FILE)
        if (file.isFile && file.length() == 64L) return file.readBytes()
        val pair = StandInCrypto.generate(StandInCrypto.ED25519)
        val raw = StandInCrypto.raw(pair.private) + StandInCrypto.raw(pair.public)
        val tmp = File(file.parentFile, "$KEY_FILE.tmp")
        tmp.writeBytes(raw)
        if (!tmp.renameTo(file)) throw IOException("cannot store the registrar key")
        return file.readBytes()
    }

    fun publicKeyB64(): String = StandInCrypto.b64(key().copyOfRange(32, 64))

    private fun inviteSigningBytes(inviteId: String, issuedAt: String, expiresAt: String): ByteArray =
        "dratania-stand-in-invite-v1\n$inviteId\n$issuedAt\n$expiresAt".toByteArray(Charsets.UTF_8)

    /**
     * A fresh one-time invite: base64url(JSON {v, invite_id, issued_at, expires_at, root_signature}),
     * times in ISO-8601 UTC. A test passes an [issuedAt] in the past to get an expired one.
     */
    fun mintInvite(issuedAt: Instant = Instant.now(), validFor: Duration = DEFAULT_VALIDITY): String {
        val inviteId = StandInCrypto.randomBytes(16).joinToString("") { "%02x".format(it) }
        val issued = issuedAt.truncatedTo(ChronoUnit.SECONDS).toString()
        val expires = issuedAt.plus(validFor).truncatedTo(ChronoUnit.SECONDS).toString()
        val signature = StandInCrypto.sign(
            StandInCrypto.privateKey(StandInCrypto.ED25519, key().copyOfRange(0, 32)),
            inviteSigningBytes(inviteId, issued, expires),
        )
        val json = JSONObject()
            .put("v", 1)
            .put("invite_id", inviteId)
            .put("issued_at", issued)
            .put("expires_at", expires)
            .put("root_signature", StandInCrypto.b64(signature))
        return StandInCrypto.b64url(json.toString().toByteArray(Charsets.UTF_8))
    }

    /** Handles one registration request body; returns the JSON answer. */
    @Synchronized
    fun register(registrationRequestJson: String, now: Instant = Instant.now()): JSONObject {
        fun reject(reason: String) = JSONObject().put("accepted", false).put("reason", reason)
        val request = runCatching { JSONObject(registrationRequestJson) }.getOrNull() ?: return reject("invalid_invite")
        val invite = StandInSecureCore.decodeInvite(request.optString("invite")) ?: return reject("invalid_invite")
        val inviteId = invite.getString("invite_id")
        val issuedText = invite.getString("issued_at")
        val expiresText = invite.getString("expires_at")
        val rootSignature = runCatching { StandInCrypto.unb64(invite.getString("root_signature")) }.getOrNull()
            ?: return reject("invalid_invite")
        val rootKey = StandInCrypto.publicKey(StandInCrypto.ED25519, key().copyOfRange(32, 64))
        if (!StandInCrypto.verify(rootKey, inviteSigningBytes(inviteId, issuedText, expiresText), rootSignature)) {
            return reject("invalid_root_signature")
        }
        val issued = runCatching { Instant.parse(issuedText) }.getOrNull() ?: return reject("invalid_invite_time")
        val expires = runCatching { Instant.parse(expiresText) }.getOrNull() ?: return reject("invalid_invite_time")
        if (!expires.isAfter(issued)) return reject("invalid_invite_time")
        if (!now.isBefore(expires)) return reject("invite_expired")
        val deviceOk = runCatching {
            val publicKey = StandInCrypto.unb64(request.getString("public_key"))
            val (contactSigningKey, _) = StandInSecureCore.publicKeysOf(request.getString("contact_id"))
            contactSigningKey.contentEquals(publicKey) && StandInCrypto.verify(
                StandInCrypto.publicKey(StandInCrypto.ED25519, publicKey),
                StandInSecureCore.registrationSigningBytes(request),
                StandInCrypto.unb64(request.getString("device_signature")),
            )
        }.getOrDefault(false)
        if (!deviceOk) return reject("invalid_device_signature")
        val usedFile = File(stateDir(), USED_FILE)
        val used = if (usedFile.isFile) usedFile.readLines().map { it.trim() }.toSet() else emptySet()
        if (inviteId in used) return reject("invite_already_used")
        val persisted = runCatching { usedFile.appendText(inviteId + "\n") }.isSuccess
        if (!persisted) return reject("state_persist_failed")
        return JSONObject().put("accepted", true)
    }

    /**
     * Publishes the registrar as [onionHost] and serves it in daemon threads. Returns the
     * server, or null when a live registrar already serves that name (then that one is used).
     */
    fun start(onionHost: String = REGISTRAR_ONION): ServerSocketChannel? {
        key()
        val server = StandInOnionNetwork.bind(onionHost) ?: return null
        StandInOnionNetwork.daemon("root-registrar") { acceptLoop(server) }
        return server
    }

    private fun acceptLoop(server: ServerSocketChannel) {
        while (server.isOpen) {
            val client = runCatching { server.accept() }.getOrNull() ?: continue
            StandInOnionNetwork.daemon("root-registrar-conn") { client.use { handle(it) } }
        }
    }

    private fun handle(channel: SocketChannel) {
        val input = java.nio.channels.Channels.newInputStream(channel)
        val head = ByteArrayOutputStream()
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return
            head.write(b)
            if (head.size() > 16 * 1024) return respond(channel, 431, """{"error":"header too large"}""")
        }
        val lines = head.toString(Charsets.ISO_8859_1).split("\r\n")
        val requestLine = lines.first()
        val contentLength = lines.drop(1)
            .firstOrNull { it.substringBefore(':').trim().equals("Content-Length", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        if (contentLength !in 0..(1 shl 20)) return respond(channel, 413, """{"error":"too large"}""")
        val body = ByteArray(contentLength)
        var read = 0
        while (read < contentLength) {
            val n = input.read(body, read, contentLength - read)
            if (n < 0) break
            read += n
        }
        when {
            requestLine.startsWith("POST /v1/register ") ->
                respond(channel, 200, register(String(body, 0, read, Charsets.UTF_8)).toString())
            requestLine.startsWith("GET /v1/ping ") -> respond(channel, 200, """{"ok":true}""")
            else -> respond(channel, 404, """{"error":"not found"}""")
        }
    }

    private fun respond(channel: SocketChannel, code: Int, json: String) {
        val body = json.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\n" +
            "Content-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        val buffer = ByteBuffer.wrap(head.toByteArray(Charsets.ISO_8859_1) + body)
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        when (args.firstOrNull()) {
            "serve" -> {
                val onion = args.indexOf("--onion").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: REGISTRAR_ONION
                val server = start(onion) ?: run {
                    System.err.println("A registrar already serves $onion in ${StandInOnionNetwork.sharedDir()}")
                    return
                }
                println("Root registrar stand-in: http://$onion (socket ${StandInOnionNetwork.socketFile(onion)})")
                println("Stand-in root public key: ${publicKeyB64()}")
                while (server.isOpen) Thread.sleep(1_000)
            }
            "mint" -> {
                val days = args.indexOf("--days").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toLongOrNull() } ?: DEFAULT_VALIDITY.toDays()
                println(mintInvite(validFor = Duration.ofDays(days)))
            }
            else -> System.err.println("usage: RootRegistrar serve [--onion <name>.onion] | mint [--days <n>]")
        }
    }
}
