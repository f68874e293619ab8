/*
 * Runs a minimal HTTP/1.1 listener on a background daemon thread that takes JSON envelopes and
 * queues them for the caller to collect. start() binds a ServerSocket and serves connections one
 * at a time in its accept loop. handle() reads the headers, then answers a ping or checks and
 * queues a POST body. drainEnvelopes() empties the queue. stop() clears the current flag and
 * closes the socket so the loop can end, and a later start() waits for that old thread before
 * binding again.
 */
package app.dratania.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class LocalOnionInbox(
    private val host: String = "127.0.0.1",
    private val port: Int = 8787,
) {
    companion object {
        /**
         * A declared length outside 1 to 2 MiB is never read, so that request gets a 400.
         */
        private const val MAX_ENVELOPE_BYTES = 2 * 1024 * 1024
        /**
         * Once 50 envelopes are queued, new posts get a 429 until drainEnvelopes() empties the
         * queue.
         */
        private const val MAX_QUEUED_ENVELOPES = 50
    }

    private var serverSocket: ServerSocket? = null
    private var thread: Thread? = null
    private var running = AtomicBoolean(false)
    private val envelopes = ConcurrentLinkedQueue<String>()

    fun start() {
        // Returns at once while already running, so a second start() never makes a second thread.
        if (!running.compareAndSet(false, true)) return
        // Each thread keeps its own flag, so a thread left over from stop() never runs on.
        val active = running
        val previous = thread
        thread = Thread {
            // A stopped thread still holds the port until its accept returns; bind after it ends.
            previous?.join(2_000)
            runCatching {
                ServerSocket().use { socket ->
                    serverSocket = socket
                    socket.reuseAddress = true
                    // With the default host, the socket binds to loopback only. A bind failure is
                    // swallowed by the outer runCatching.
                    socket.bind(InetSocketAddress(InetAddress.getByName(host), port))
                    while (active.get()) {
                        // A failed connection is dropped without ending the loop. stop() clears
                        // the flag before it closes the socket, so the next check exits.
                        runCatching {
                            handle(socket.accept())
                        }
                    }
                }
            }
            // Clears the flag after a bind failure or loop exit. While this is still the current
            // flag, start() can then run again.
            active.set(false)
        }.apply {
            name = "DrataNiaLocalOnionInbox"
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running.set(false)
        running = AtomicBoolean(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    /**
     * Polls until the queue is empty and returns an empty list when nothing is queued.
     */
    fun drainEnvelopes(): List<String> {
        val drained = mutableListOf<String>()
        while (true) {
            drained += envelopes.poll() ?: break
        }
        return drained
    }

    private fun handle(socket: Socket) {
        socket.use {
            // A client that stalls for more than 10 seconds makes the reads throw, which ends only
            // this connection.
            socket.soTimeout = 10_000
            // ISO-8859-1 maps each byte to one char, so Content-Length (bytes) counts the body right.
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
            val requestLine = reader.readLine().orEmpty()
            var contentLength = 0
            while (true) {
                // If the stream ends before the blank line, the connection closes with no
                // response.
                val line = reader.readLine() ?: return
                if (line.isEmpty()) break
                val separator = line.indexOf(':')
                // A later Content-Length header overwrites an earlier one.
                if (separator > 0 && line.substring(0, separator).equals("Content-Length", ignoreCase = true)) {
                    // An unparsable Content-Length is treated as no body.
                    contentLength = line.substring(separator + 1).trim().toIntOrNull() ?: 0
                }
            }

            // A ping is answered whatever body was sent.
            if (requestLine.startsWith("GET /v1/ping ")) {
                respond(socket, 200, """{"ok":true}""")
                return
            }
            // Example: a Content-Length of 0 or 3000000 leaves the body as "". JSONObject rejects
            // "", so the request gets a 400.
            val body = if (requestLine.startsWith("POST /v1/envelope ") && contentLength in 1..MAX_ENVELOPE_BYTES) {
                readBody(reader, contentLength)
            } else {
                ""
            }
            val parsed = runCatching {
                val json = JSONObject(body)
                // Missing keys give null, and so a 400. A kept object is queued as re-serialised
                // JSON text.
                json.takeIf { it.has("body") && it.has("device_signature") }?.toString()
            }.getOrNull()
            if (!requestLine.startsWith("POST /v1/envelope ") || parsed == null) {
                respond(socket, 400, """{"accepted":false}""")
                return
            }
            if (envelopes.size >= MAX_QUEUED_ENVELOPES) {
                respond(socket, 429, """{"accepted":false}""")
                return
            }
            envelopes += parsed
            respond(socket, 200, """{"accepted":true}""")
        }
    }

    private fun readBody(reader: BufferedReader, contentLength: Int): String {
        val buffer = CharArray(contentLength)
        var offset = 0
        while (offset < contentLength) {
            val read = reader.read(buffer, offset, contentLength - offset)
            // On an early end of stream it keeps only the chars read so far.
            if (read <= 0) break
            offset += read
        }
        // Turns the chars back into their original bytes and decodes them as UTF-8, so "é" sent as
        // two bytes arrives as two chars and becomes one char here.
        return String(buffer, 0, offset).toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
    }

    private fun respond(socket: Socket, code: Int, body: String) {
        // Any code outside 2xx and 429 is labelled Bad Request.
        val status = when (code) {
            in 200..299 -> "OK"
            429 -> "Too Many Requests"
            else -> "Bad Request"
        }
        // The header states the UTF-8 byte count, not the char count.
        val responseBody = body.toByteArray(Charsets.UTF_8)
        socket.getOutputStream().write(
            (
                "HTTP/1.1 $code $status\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: ${responseBody.size}\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(Charsets.UTF_8),
        )
        socket.getOutputStream().write(responseBody)
        socket.getOutputStream().flush()
    }
}
