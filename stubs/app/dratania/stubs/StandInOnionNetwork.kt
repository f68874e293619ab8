// Stand-in for the Tor network (part of the org.torproject.jni.TorService stand-in and of the
// Root registrar stand-in): an onion service "<name>.onion" port 80 is a Unix-domain socket
// "<shared dir>/<name>.onion". The shared dir is the system property dratania.onion.dir, else
// the environment variable DRATANIA_ONION_DIR, else ${java.io.tmpdir}/dratania-onions, so app
// processes in separate network namespaces (unshare -n) and the registrar reach each other.
package app.dratania.stubs

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicInteger

object StandInOnionNetwork {
    private val onionName = Regex("^[a-z2-7]{56}\\.onion$")

    fun sharedDir(): File {
        val configured = System.getProperty("dratania.onion.dir")?.takeIf { it.isNotBlank() }
            ?: System.getenv("DRATANIA_ONION_DIR")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("java.io.tmpdir"), "dratania-onions").path
        return File(configured).apply { mkdirs() }
    }

    /** "<56 base32>.onion" in lower case, or null when the host is no onion name. */
    fun normalize(host: String): String? = host.trim().lowercase().takeIf { onionName.matches(it) }

    fun socketFile(onionHost: String): File = File(sharedDir(), onionHost)

    /** The onion name of a 32-byte public key: base32(key || 3 check bytes) = 56 chars. */
    fun nameOf(publicKey: ByteArray): String {
        val check = StandInCrypto.sha256("stand-in onion".toByteArray(Charsets.UTF_8) + publicKey).copyOf(3)
        return StandInCrypto.base32(publicKey + check) + ".onion"
    }

    /** Opens a stream to an onion service's port 80; throws when nobody publishes it. */
    fun connect(onionHost: String): SocketChannel {
        val host = normalize(onionHost) ?: throw IOException("not an onion name: $onionHost")
        val file = socketFile(host)
        if (!file.exists()) throw IOException("onion service not published: $host")
        return SocketChannel.open(UnixDomainSocketAddress.of(file.toPath()))
    }

    /**
     * Binds "<shared dir>/<onionHost>". Returns null when a live server already holds the name;
     * a stale socket file left by a finished process is replaced.
     */
    fun bind(onionHost: String): ServerSocketChannel? {
        val host = normalize(onionHost) ?: throw IOException("not an onion name: $onionHost")
        val file = socketFile(host)
        if (file.exists()) {
            val live = runCatching { connect(host).close() }.isSuccess
            if (live) return null
            file.delete()
        }
        return ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(file.toPath()))
    }

    /** Accepts on [server] and relays every connection to 127.0.0.1:[targetPort], in daemon threads. */
    fun serveRelay(server: ServerSocketChannel, targetPort: Int, label: String) {
        daemon("onion-$label") {
            while (server.isOpen) {
                val client = runCatching { server.accept() }.getOrNull() ?: continue
                daemon("onion-$label-conn") {
                    val target = runCatching { Socket().apply { connect(InetSocketAddress("127.0.0.1", targetPort), 5_000) } }
                        .getOrNull()
                    if (target == null) client.close() else relay(target, client)
                }
            }
        }
    }

    /** Copies both ways between a TCP socket and a Unix-domain channel until both sides end. */
    fun relay(tcp: Socket, unix: SocketChannel) {
        val open = AtomicInteger(2)
        fun done() {
            if (open.decrementAndGet() == 0) {
                runCatching { tcp.close() }
                runCatching { unix.close() }
            }
        }
        fun abort() {
            runCatching { tcp.close() }
            runCatching { unix.close() }
        }
        daemon("relay-up") {
            try {
                val input = tcp.getInputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    val bb = ByteBuffer.wrap(buffer, 0, n)
                    while (bb.hasRemaining()) unix.write(bb)
                }
                runCatching { unix.shutdownOutput() }
                done()
            } catch (_: Throwable) {
                abort()
            }
        }
        try {
            val output = tcp.getOutputStream()
            val bb = ByteBuffer.allocate(16 * 1024)
            while (true) {
                bb.clear()
                val n = unix.read(bb)
                if (n < 0) break
                output.write(bb.array(), 0, n)
                output.flush()
            }
            runCatching { tcp.shutdownOutput() }
            done()
        } catch (_: Throwable) {
            abort()
        }
    }

    fun daemon(name: String, body: () -> Unit): Thread =
        Thread(body, name).apply { isDaemon = true; start() }
}
