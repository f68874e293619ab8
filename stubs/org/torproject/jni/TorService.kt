// Stand-in for the tor-android library's org.torproject.jni.TorService (looked up by name in
// app.dratania.network.AndroidTorRuntime). Robolectric records startService but runs no
// service, so the stand-in comes up from getTorrc(Context), which the app calls right before it
// writes the torrc: once per class loader that starts the SOCKS5 proxy on 127.0.0.1:9050
// (StandInSocksProxy) and a watcher thread that reads the torrc and publishes its
// HiddenServiceDir/HiddenServicePort as an onion (StandInOnionNetwork).
package org.torproject.jni

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.dratania.stubs.StandInCrypto
import app.dratania.stubs.StandInOnionNetwork
import app.dratania.stubs.StandInSocksProxy
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class TorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "org.torproject.android.intent.action.START"
        const val ACTION_STOP = "org.torproject.android.intent.action.STOP"
        const val EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"

        private const val KEY_FILE = "hs_stand_in_ed25519_key"
        private val torrcFiles = ConcurrentHashMap.newKeySet<File>()
        // hidden service dir path -> (onion host, target port)
        private val published = ConcurrentHashMap<String, Pair<String, Int>>()
        private val servers = ConcurrentHashMap<String, java.nio.channels.ServerSocketChannel>()
        private var watcher: Thread? = null

        /** The torrc file the app writes; also brings the stand-in up. */
        @JvmStatic
        fun getTorrc(context: Context): File {
            val torrc = File(context.getDir("torservice", Context.MODE_PRIVATE), "torrc")
            torrcFiles += torrc.absoluteFile
            ensureStarted()
            return torrc
        }

        @Synchronized
        private fun ensureStarted() {
            StandInSocksProxy.start()
            if (watcher == null) {
                watcher = StandInOnionNetwork.daemon("tor-stand-in-watcher") {
                    while (true) {
                        torrcFiles.forEach { runCatching { applyTorrc(it) } }
                        Thread.sleep(250)
                    }
                }
            }
        }

        private fun applyTorrc(torrc: File) {
            if (!torrc.isFile) return
            var dir: File? = null
            for (raw in torrc.readLines()) {
                val parts = raw.trim().split(Regex("\\s+"))
                when (parts.firstOrNull()) {
                    "HiddenServiceDir" -> dir = parts.getOrNull(1)?.let { File(it) }
                    "HiddenServicePort" -> {
                        val serviceDir = dir ?: continue
                        if (parts.getOrNull(1) != "80") continue
                        val target = parts.getOrNull(2) ?: "80"
                        val port = target.substringAfterLast(':').toIntOrNull() ?: continue
                        val known = published[serviceDir.absolutePath]
                        if (known == null || known.second != port || !File(serviceDir, "hostname").isFile) {
                            publishHiddenService(serviceDir, port)
                        }
                    }
                }
            }
        }

        /**
         * Publishes 127.0.0.1:[targetPort] as the onion of [hiddenServiceDir] (its port 80) and
         * writes "hostname" there. The name comes from a key kept in that dir, so it is stable.
         * Returns the onion host ("<56 base32>.onion"). Tests use it for a second, in-JVM peer.
         */
        @JvmStatic
        @Synchronized
        fun publishHiddenService(hiddenServiceDir: File, targetPort: Int): String {
            hiddenServiceDir.mkdirs()
            val keyFile = File(hiddenServiceDir, KEY_FILE)
            val publicKey = keyFile.takeIf { it.isFile && it.length() == 64L }?.readBytes()?.copyOfRange(32, 64)
                ?: StandInCrypto.generate(StandInCrypto.ED25519).let { pair ->
                    val pub = StandInCrypto.raw(pair.public)
                    keyFile.writeBytes(StandInCrypto.raw(pair.private) + pub)
                    pub
                }
            val host = StandInOnionNetwork.nameOf(publicKey)
            val existing = servers[host]
            if (existing == null || !existing.isOpen || published[hiddenServiceDir.absolutePath]?.second != targetPort) {
                existing?.close()
                servers.remove(host)
                val server = StandInOnionNetwork.bind(host)
                if (server != null) {
                    servers[host] = server
                    StandInOnionNetwork.serveRelay(server, targetPort, host.take(8))
                }
            }
            published[hiddenServiceDir.absolutePath] = host to targetPort
            File(hiddenServiceDir, "hostname").writeText(host + "\n")
            return host
        }
    }
}
