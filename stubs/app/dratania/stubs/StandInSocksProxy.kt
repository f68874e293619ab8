// Stand-in for Tor's SOCKS port (part of the org.torproject.jni.TorService stand-in): a SOCKS5
// server (no authentication, CONNECT only) on 127.0.0.1:9050 that reaches "<name>.onion:80"
// through StandInOnionNetwork. Every other destination is refused, as the app uses onions only.
package app.dratania.stubs

import java.io.DataInputStream
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

object StandInSocksProxy {
    const val HOST = "127.0.0.1"
    const val PORT = 9050

    @Volatile
    private var server: ServerSocket? = null

    /** Starts the proxy once; false when the port is held by someone else (e.g. another class loader's copy). */
    @Synchronized
    fun start(): Boolean {
        if (server != null) return true
        val socket = try {
            ServerSocket().apply {
                reuseAddress = true
                bind(java.net.InetSocketAddress(InetAddress.getByName(HOST), PORT), 64)
            }
        } catch (_: BindException) {
            return false
        }
        server = socket
        StandInOnionNetwork.daemon("socks-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: continue
                StandInOnionNetwork.daemon("socks-stand-in-conn") { handle(client) }
            }
        }
        return true
    }

    private fun handle(client: Socket) {
        try {
            client.soTimeout = 30_000
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5) throw IOException("not SOCKS5")
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            // A client that offers only username/password (method 2) gets 0xFF and is closed here,
            // whereas Tor's SOCKS port accepts that method and uses the credentials for stream
            // isolation.
            if (0.toByte() !in methods) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                client.close()
                return
            }
            output.write(byteArrayOf(5, 0))
            output.flush()
            if (input.readUnsignedByte() != 5) throw IOException("bad request")
            val command = input.readUnsignedByte()
            input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xff).toString() }
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
                4 -> ByteArray(16).also { input.readFully(it) }.let { InetAddress.getByAddress(it).hostAddress }
                else -> return reply(client, 8)
            }
            val port = input.readUnsignedShort()
            // Any command other than CONNECT gets code 7 here, whereas Tor's SOCKS port also
            // answers its own RESOLVE (0xF0) and RESOLVE_PTR (0xF1) commands.
            if (command != 1) return reply(client, 7)
            val onion = StandInOnionNetwork.normalize(host)
            if (onion == null || port != 80) return reply(client, 2)
            val channel = runCatching { StandInOnionNetwork.connect(onion) }.getOrNull()
                ?: return reply(client, 4)
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            output.flush()
            client.soTimeout = 0
            StandInOnionNetwork.relay(client, channel)
        } catch (_: Throwable) {
            runCatching { client.close() }
        }
    }

    private fun reply(client: Socket, code: Int) {
        runCatching {
            client.getOutputStream().write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
            client.getOutputStream().flush()
        }
        runCatching { client.close() }
    }
}
