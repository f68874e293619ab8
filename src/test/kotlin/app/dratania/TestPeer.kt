package app.dratania

import androidx.compose.ui.test.junit4.ComposeTestRule
import app.dratania.network.DirectOnionTransport
import app.dratania.network.LocalOnionInbox
import app.dratania.network.RelayResult
import app.dratania.network.TorRuntime
import app.dratania.network.TorState
import app.dratania.stubs.RootRegistrar
import app.dratania.stubs.StandInSocksProxy
import app.dratania.ui.IncomingEvent
import app.dratania.ui.decodeIncomingEvent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * A second device in the test's JVM, made of the app's own classes: keys from NativeSecureCore (the
 * secure-core stand-in), a LocalOnionInbox on its own port published as an onion by the Tor
 * stand-in, DirectOnionTransport to send and decodeIncomingEvent to read what arrives.
 */
class TestPeer(port: Int = 8788) : AutoCloseable {
    private val registration = JSONObject(NativeSecureCore.createRegistrationPackage(RootRegistrar.mintInvite(), "")!!)
    val contactId: String = registration.getString("contactId")
    private val secretKey = registration.getString("secretKeyB64")
    private val inbox = LocalOnionInbox(port = port).also { it.start() }
    val onion: String = org.torproject.jni.TorService.publishHiddenService(Files.createTempDirectory("peer").toFile(), port)
    val shareableId: String = buildShareableContactId(contactId, onion)
    private val transport = DirectOnionTransport(object : TorRuntime {
        override val state: TorState = TorState.Running("127.0.0.1", 9050, onion)
        override suspend fun start(): TorState = state
        override suspend fun stop() = Unit
    })

    /** What arrived so far, as (sender contact id, event). */
    val received = mutableListOf<Pair<String, IncomingEvent>>()

    init {
        StandInSocksProxy.start()
    }

    fun send(appContactId: String, appOnion: String, payload: String): RelayResult = runBlocking {
        val request = JSONObject(NativeSecureCore.createTextMessageRequest(secretKey, appContactId, payload)!!)
        transport.sendEnvelope(appOnion, request.getString("signedRequestJson"))
    }

    fun drain() {
        for (envelope in inbox.drainEnvelopes()) {
            val decrypted = JSONObject(NativeSecureCore.decryptSignedTextMessageRequest(secretKey, envelope)!!)
            received += decrypted.getString("senderContactId") to decodeIncomingEvent(decrypted.getString("text"))
        }
    }

    /** Waits until an event of the given kind has arrived and returns the first such one. */
    inline fun <reified T : IncomingEvent> await(rule: ComposeTestRule, crossinline match: (T) -> Boolean = { true }): T {
        AppHarness.waitFor(rule) { drain(); received.any { (it.second as? T)?.let(match) == true } }
        return received.map { it.second }.filterIsInstance<T>().first { match(it) }
    }

    /** Stores this peer as a confirmed contact of the app, as a finished handshake leaves it. */
    fun seedAsContact() {
        ChatStore(AppHarness.context).addChatId(contactId)
        ContactAddressStore(AppHarness.context).writeOnionId(contactId, onion)
        ContactHandshakeStore(AppHarness.context).completePeer(contactId)
    }

    override fun close() = inbox.stop()

    companion object {
        /** The app's own onion, once its Tor stand-in published it. */
        fun appOnion(): String? = File(AppHarness.context.noBackupFilesDir, "dratania_onion_service/hostname")
            .takeIf { it.isFile }?.readText()?.trim()
    }
}
