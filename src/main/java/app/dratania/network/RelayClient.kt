/*
 * Sends a device registration request to a relay over Tor and turns the reply into a RelayResult.
 * register posts the JSON through postJsonWithRetries, which retries a blocking raw-socket HTTP
 * POST on the IO dispatcher. On each attempt proxyFor checks that the configured base URL is an
 * http .onion address and starts the Tor runtime to get its SOCKS proxy. Any failure, from a bad
 * address or Tor state to a socket error or non-2xx status, counts as a failed attempt, and its
 * message is carried into the final exception.
 */
package app.dratania.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RelayClient(
    private val config: RelayConfig,
    private val torRuntime: TorRuntime
) {
    /**
     * Only an explicit "accepted": true in the reply gives Accepted. A missing flag or a false
     * flag gives Rejected, with a message chosen by the "reason" field.
     */
    suspend fun register(registrationRequestJson: String): RelayResult {
        val responseBody = postJsonWithRetries(
            path = "/v1/register",
            body = registrationRequestJson,
            attempts = REGISTER_ATTEMPTS,
            readTimeoutMs = REGISTER_TIMEOUT_MS
        )
        val json = JSONObject(responseBody)
        return if (json.optBoolean("accepted", false)) {
            RelayResult.Accepted
        } else {
            // Each known reason code maps to its own user-facing text. Any other reason code, and
            // an empty one, gets the generic rejection message.
            RelayResult.Rejected(
                when (val reason = json.optString("reason")) {
                    "invalid_invite" -> "Root-инвайт недействительный, просрочен или поврежден."
                    "invalid_device_signature" -> "Подпись устройства не прошла проверку. Пересоберите APK с актуальным secure core."
                    "invite_already_used" -> "Этот Root-инвайт уже использован на другом устройстве. Нужен новый одноразовый инвайт."
                    "invalid_invite_time" -> "Root-инвайт создан в неподдерживаемом формате времени. Создайте новый инвайт текущей версией проекта."
                    "invite_expired" -> "Срок действия Root-инвайта истек. Нужен новый одноразовый инвайт."
                    "invalid_root_signature" -> "Подпись Root-инвайта не совпала с Root-ключом APK. Пересоберите APK с текущим root_public.key или создайте инвайт от этого Root."
                    "state_persist_failed" -> "Root-регистратор не смог сохранить состояние. Инвайт не использован."
                    null -> "Root-регистратор отклонил регистрацию."
                    else -> "Root-регистратор отклонил регистрацию."
                }
            )
        }
    }

    /**
     * Returns the first successful response body. If every attempt fails, it throws
     * IllegalStateException with the attempt count and the last error message.
     */
    private suspend fun postJsonWithRetries(
        path: String,
        body: String,
        attempts: Int,
        readTimeoutMs: Int
    ): String {
        var lastError = "Root-регистратор недоступен."
        repeat(attempts) { attempt ->
            val result = runCatching {
                // The socket calls block, so they run on Dispatchers.IO.
                withContext(Dispatchers.IO) {
                    val baseUrl = config.baseUrl.trimEnd('/')
                    val proxy = proxyFor(baseUrl)
                    rawHttpPost(URL(baseUrl + path), proxy, body, readTimeoutMs)
                }
            }
            // This is a non-local return from the suspend function, so it also exits the repeat
            // loop.
            result.onSuccess { return it }
            // If the exception has no message, the previous message is kept.
            lastError = result.exceptionOrNull()?.message ?: lastError
            if (attempt < attempts - 1) {
                // With 4 attempts, the waits are 2 s, 5 s and 10 s after attempts 0, 1 and 2, with
                // no wait after the last attempt. If there are more attempts than delays, the last
                // delay is reused.
                delay(REGISTER_RETRY_DELAYS_MS.getOrElse(attempt) { REGISTER_RETRY_DELAYS_MS.last() })
            }
        }
        throw IllegalStateException("Root-регистратор не ответил после $attempts попыток: $lastError")
    }

    // Minimal HTTP/1.1 POST over a raw socket. The host is passed unresolved, so the proxy
    // resolves it instead of a local DNS lookup.
    private fun rawHttpPost(url: URL, proxy: Proxy?, body: String, readTimeoutMs: Int): String {
        val host = url.host
        // When the URL has no explicit port, url.port is -1, so the default 80 is used.
        val port = if (url.port > 0) url.port else 80
        val path = (if (url.path.isNullOrBlank()) "/" else url.path) +
            if (url.query.isNullOrBlank()) "" else "?" + url.query
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val socket = if (proxy != null) Socket(proxy) else Socket()
        socket.use { s ->
            s.soTimeout = readTimeoutMs
            s.connect(InetSocketAddress.createUnresolved(host, port), readTimeoutMs)
            val request = buildString {
                append("POST $path HTTP/1.1\r\n")
                append("Host: $host\r\n")
                append("Content-Type: application/json\r\n")
                append("Accept: application/json\r\n")
                append("Content-Length: ${bodyBytes.size}\r\n")
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.UTF_8)
            s.getOutputStream().run { write(request); write(bodyBytes); flush() }
            val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            val statusLine = reader.readLine()
                ?: error("Root-регистратор не вернул HTTP-ответ.")
            // For a status line such as "HTTP/1.1 200 OK", the second space-separated token gives
            // 200.
            val statusCode = statusLine.split(" ").getOrNull(1)?.toIntOrNull()
                ?: error("Root-регистратор вернул непонятный HTTP-ответ.")
            var contentLength: Int? = null
            // Headers are read up to the first blank line or end of stream. If Content-Length
            // appears more than once, the last value wins. A negative or non-numeric value leaves
            // it null.
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0 && line.substring(0, colon).equals("Content-Length", ignoreCase = true)) {
                    contentLength = line.substring(colon + 1).trim().toIntOrNull()?.takeIf { it >= 0 }
                }
            }
            // With a length, at most that many chars are read, stopping early if the stream ends.
            // Without a length, the body is read until the server closes the connection, which the
            // Connection: close header requests.
            val responseBody = if (contentLength != null) {
                val out = StringBuilder()
                val buf = CharArray(8192)
                var remaining: Int = contentLength
                while (remaining > 0) {
                    val n = reader.read(buf, 0, minOf(buf.size, remaining))
                    if (n <= 0) break
                    out.append(buf, 0, n)
                    remaining -= n
                }
                out.toString()
            } else {
                reader.readText()
            }
            // A non-2xx status throws with the body included, so it becomes the retry loop's
            // lastError.
            if (statusCode !in 200..299) {
                error("Root-регистратор отклонил HTTP-запрос: $statusCode $responseBody")
            }
            return responseBody
        }
    }

    // Accepts only http:// .onion addresses and returns the SOCKS proxy of the started Tor runtime.
    private suspend fun proxyFor(baseUrl: String): Proxy {
        val url = runCatching { URL(baseUrl) }.getOrNull() ?: error("Root-регистратор настроен некорректно.")
        val protocol = url.protocol.lowercase()
        val host = url.host.lowercase()
        if (protocol != "http" || !host.endsWith(".onion")) {
            error("Обычный сетевой адрес запрещен. Настройте onion-адрес реле.")
        }
        val state = torRuntime.start()
        when (state) {
            is TorState.Failed -> error(state.reason)
            is TorState.Running -> Unit
            else -> error("Tor не запущен.")
        }
        // State is smart-cast to TorState.Running here, because every other branch threw.
        return Proxy(Proxy.Type.SOCKS, InetSocketAddress(state.socksHost, state.socksPort))
    }

    companion object {
        private const val REGISTER_TIMEOUT_MS = 60_000
        private const val REGISTER_ATTEMPTS = 4
        /**
         * The three delays cover the gaps between the four register attempts.
         */
        private val REGISTER_RETRY_DELAYS_MS = longArrayOf(2_000, 5_000, 10_000)
    }
}
