/*
 * Delivers signed envelope JSON to a peer's onion address, and checks whether that address
 * answers, by writing minimal HTTP/1.1 over a socket routed through the SOCKS proxy that
 * TorRuntime reports. checkReceiver and both send variants normalize the address and reject
 * anything not ending in ".onion". They then call request in a loop with a fixed number of
 * attempts, keeping the last exception message for the Rejected result. The two send variants
 * differ only in the attempt count, timeout and delay table they pass to sendEnvelopeInternal.
 */
package app.dratania.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DirectOnionTransport(private val torRuntime: TorRuntime) {
    suspend fun checkReceiver(onionId: String): RelayResult {
        val normalized = onionId.trim().removePrefix("http://").removePrefix("https://")
        if (!normalized.endsWith(".onion")) return RelayResult.Rejected("Onion ID не найден.")
        var lastError = "Входящий onion-канал недоступен."
        // With 4 attempts there are 3 pauses of 2.5 s, since none follows the last attempt. Each
        // attempt may also wait up to 15 s for its timeouts.
        repeat(RECEIVER_CHECK_ATTEMPTS) { attempt ->
            try {
                request(normalized, "/v1/ping", "GET", ByteArray(0), timeoutMs = RECEIVER_CHECK_TIMEOUT_MS)
                // repeat is inline, so this return leaves checkReceiver itself.
                return RelayResult.Accepted
            } catch (t: Throwable) {
                // An exception with no message keeps the earlier text.
                lastError = t.message ?: lastError
            }
            if (attempt < RECEIVER_CHECK_ATTEMPTS - 1) delay(RECEIVER_CHECK_DELAY_MS)
        }
        return RelayResult.Rejected(lastError)
    }

    suspend fun sendEnvelope(onionId: String, signedEnvelopeRequestJson: String): RelayResult {
        return sendEnvelopeInternal(
            onionId = onionId,
            signedEnvelopeRequestJson = signedEnvelopeRequestJson,
            attempts = NORMAL_SEND_ATTEMPTS,
            timeoutMs = NORMAL_SOCKET_TIMEOUT_MS,
            retryDelaysMs = NORMAL_RETRY_DELAYS_MS,
        )
    }

    suspend fun sendEnvelopeFast(onionId: String, signedEnvelopeRequestJson: String): RelayResult {
        return sendEnvelopeInternal(
            onionId = onionId,
            signedEnvelopeRequestJson = signedEnvelopeRequestJson,
            attempts = FAST_SEND_ATTEMPTS,
            timeoutMs = FAST_SOCKET_TIMEOUT_MS,
            retryDelaysMs = FAST_RETRY_DELAYS_MS,
        )
    }

    private suspend fun sendEnvelopeInternal(
        onionId: String,
        signedEnvelopeRequestJson: String,
        attempts: Int,
        timeoutMs: Int,
        retryDelaysMs: LongArray,
    ): RelayResult {
        val normalized = onionId.trim().removePrefix("http://").removePrefix("https://")
        if (!normalized.endsWith(".onion")) return RelayResult.Rejected("Onion ID собеседника не найден.")
        var lastError = "Onion-соединение недоступно."
        repeat(attempts) { attempt ->
            try {
                postJson(normalized, signedEnvelopeRequestJson, timeoutMs = timeoutMs)
                return RelayResult.Accepted
            } catch (t: Throwable) {
                lastError = t.message ?: lastError
            }
            if (attempt < attempts - 1) {
                // The index is the zero-based attempt. Past the end of the table its last entry is
                // reused, and an empty table, as both tables here are, gives 1,000 ms. So six
                // attempts wait five times for one second.
                delay(retryDelaysMs.getOrElse(attempt) { retryDelaysMs.lastOrNull() ?: 1_000L })
            }
        }
        return RelayResult.Rejected("Не удалось доставить пакет после $attempts попыток: $lastError")
    }

    private suspend fun postJson(onionId: String, json: String, timeoutMs: Int) {
        request(onionId, "/v1/envelope", "POST", json.toByteArray(Charsets.UTF_8), timeoutMs = timeoutMs)
    }

    // Sends a raw HTTP/1.1 request to the onion service through Tor's SOCKS proxy.
    private suspend fun request(onionId: String, path: String, method: String, body: ByteArray, timeoutMs: Int) = withContext(Dispatchers.IO) {
        // The Tor state is fetched on every request. A Failed state becomes an exception, which
        // the callers' retry loops catch like any network error.
        val state = torRuntime.start()
        if (state is TorState.Failed) throw IllegalStateException(state.reason)
        check(state is TorState.Running) { "" }
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(state.socksHost, state.socksPort))
        Socket(proxy).use { socket ->
            socket.soTimeout = timeoutMs
            // createUnresolved leaves name resolution of the .onion host to the SOCKS proxy.
            socket.connect(InetSocketAddress.createUnresolved(onionId, 80), timeoutMs)
            val request = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $onionId\r\n")
                append("Content-Type: application/json\r\n")
                append("Accept: application/json\r\n")
                append("Content-Length: ${body.size}\r\n")
                // Content-Length is the byte count of the UTF-8 body, not its character count, and
                // Connection: close asks the receiver not to keep the socket open.
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.UTF_8)
            val out = socket.getOutputStream()
            out.write(request)
            if (body.isNotEmpty()) out.write(body)
            out.flush()
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val status = reader.readLine() ?: error("Onion-приемник не ответил.")
            // Only the status line is read. For example, "HTTP/1.1 204 No Content" yields 204, and
            // the headers and body are ignored.
            val code = status.split(" ").getOrNull(1)?.toIntOrNull() ?: error("Onion-приемник вернул непонятный ответ.")
            // A non-2xx code throws, so the caller retries it like a timeout.
            if (code !in 200..299) error("Onion-приемник отклонил пакет: HTTP $code.")
        }
    }

    companion object {
        private const val NORMAL_SOCKET_TIMEOUT_MS = 24_000
        private const val FAST_SOCKET_TIMEOUT_MS = 30_000
        private const val NORMAL_SEND_ATTEMPTS = 6
        private const val FAST_SEND_ATTEMPTS = 6
        private const val RECEIVER_CHECK_TIMEOUT_MS = 15_000
        private const val RECEIVER_CHECK_ATTEMPTS = 4
        private const val RECEIVER_CHECK_DELAY_MS = 2_500L
        private val NORMAL_RETRY_DELAYS_MS = longArrayOf()
        private val FAST_RETRY_DELAYS_MS = longArrayOf()
    }
}
