package app.dratania

import app.dratania.network.LocalOnionInbox
import app.dratania.ui.restartIncomingChannel
import java.net.ConnectException
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the jobs rest on: the local onion inbox (raw HTTP on its own port) and the AMT1 ID codec. */
@RunWith(RobolectricTestRunner::class)
class OnionInboxTest {
    private val inbox = LocalOnionInbox(port = PORT)

    @After fun stop() = inbox.stop()

    /** Sends one raw request and returns the HTTP status; retries while the inbox thread is still binding. */
    private fun http(requestLine: String, body: String = ""): Int {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            try {
                Socket("127.0.0.1", PORT).use { s ->
                    s.soTimeout = 5_000
                    s.getOutputStream().write("$requestLine HTTP/1.1\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
                    return s.getInputStream().bufferedReader().readLine().split(" ")[1].toInt()
                }
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    private fun envelope(body: String) = JSONObject().put("body", body).put("device_signature", "c2ln").toString()

    @Test
    fun inboxAcceptsEnvelopesRefusesBadOnesAndSurvivesARestart() {
        inbox.start()
        assertEquals(200, http("GET /v1/ping"))
        assertEquals(200, http("POST /v1/envelope", envelope("plain")))
        // Multi-byte UTF-8: Content-Length counts bytes, the queued text keeps the characters.
        assertEquals(200, http("POST /v1/envelope", envelope("привет 你好")))
        assertEquals(listOf("plain", "привет 你好"), inbox.drainEnvelopes().map { JSONObject(it).getString("body") })
        assertEquals(400, http("POST /v1/envelope", """{"body":"x"}"""))
        assertEquals(400, http("POST /v1/envelope", """{"device_signature":"x"}"""))
        assertEquals(400, http("POST /v1/envelope", "not json"))
        assertEquals(400, http("GET /v1/envelope"))
        assertEquals(emptyList<String>(), inbox.drainEnvelopes())
        // The restart button's stop + start keeps the same port serving, also after a second restart.
        repeat(2) {
            restartIncomingChannel(inbox)
            assertEquals(200, http("GET /v1/ping"))
            assertEquals(200, http("GET /v1/ping"))
        }
        assertEquals(200, http("POST /v1/envelope", envelope("after restart")))
        assertEquals("after restart", JSONObject(inbox.drainEnvelopes().single()).getString("body"))
    }

    @Test
    fun contactIdCodecRoundTripsAndRefuses() {
        val id = buildShareableContactId(" contact ", "abc.onion ")
        assertEquals(ParsedContactId("contact", "abc.onion"), parseShareableContactId(id))
        // Both parts are needed to build one.
        assertEquals("", buildShareableContactId("contact", null))
        assertEquals("", buildShareableContactId(" ", "abc.onion"))
        // No prefix: a bare contact id without an onion.
        assertEquals(ParsedContactId("bare", null), parseShareableContactId(" bare "))
        // An onion without the .onion suffix is dropped, the contact id kept.
        assertEquals(ParsedContactId("contact", null), parseShareableContactId(buildShareableContactId("contact", "abc")))
        assertNull(parseShareableContactId("AMT1.%%%"))
        assertNull(parseShareableContactId("   "))
    }

    private companion object {
        const val PORT = 18787
    }
}
