package app.dratania.network

import android.content.Context
import android.content.Intent
import app.dratania.SettingsStore
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AndroidTorRuntime(
    context: Context
) : TorRuntime {
    private val appContext = context.applicationContext
    private val settingsStore = SettingsStore(appContext)

    private var currentState: TorState = TorState.Stopped

    override val state: TorState get() = currentState

    override suspend fun start(): TorState = withContext(Dispatchers.IO) {
        when (val state = currentState) {
            is TorState.Running -> if (isSocksPortOpen(state.socksHost, state.socksPort)) {
                currentState = state.copy(
                    onionHost = state.onionHost ?: waitForOnionHostname()
                )
                return@withContext currentState
            }

            else -> Unit
        }

        if (!startEmbeddedTorService()) {
            currentState = TorState.Failed("TorService не найден или не стартовал из APK.")
            return@withContext currentState
        }

        // The port is checked again just before `Running` is recorded, so the state matches the
        // port at that moment.
        if (!isSocksPortOpen(TOR_SOCKS_HOST, TOR_SOCKS_PORT)) {
            currentState = TorState.Failed("Tor SOCKS 127.0.0.1:9050 не найден. Проверьте запуск встроенного Tor в APK.")
            return@withContext currentState
        }

        // This may be null if no hostname appears within the wait, and `Running` is still recorded
        // with a null onion host.
        val onionHost = waitForOnionHostname()
        currentState = TorState.Running(
            socksHost = TOR_SOCKS_HOST,
            socksPort = TOR_SOCKS_PORT,
            onionHost = onionHost
        )
        currentState
    }

    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            stopEmbeddedTorService()
            currentState = TorState.Stopped
        }
    }

    private suspend fun startEmbeddedTorService(): Boolean {
        // The class is looked up by name, so a build without the Tor library returns false instead
        // of crashing.
        val serviceClass = runCatching { Class.forName(TOR_SERVICE_CLASS) }.getOrNull() ?: return false
        prepareTorrc()
        val started = runCatching {
            // The service class's own constants are preferred. The companion strings are used if a
            // field is absent or not a String.
            val action = staticString(serviceClass, "ACTION_START") ?: TOR_ACTION_START
            val packageExtra = staticString(serviceClass, "EXTRA_PACKAGE_NAME") ?: TOR_EXTRA_PACKAGE_NAME
            val intent = Intent(appContext, serviceClass).apply {
                this.action = action
                putExtra(packageExtra, appContext.packageName)
            }
            // Any exception thrown while building or sending the intent makes `started` false.
            appContext.startService(intent)
            true
        }.getOrDefault(false)
        if (!started) {
            return false
        }
        // Poll the SOCKS port until the service has brought it up.
        repeat(24) {
            if (isSocksPortOpen(TOR_SOCKS_HOST, TOR_SOCKS_PORT)) {
                return true
            }
            delay(500)
        }
        return false
    }

    private fun stopEmbeddedTorService() {
        // Stopping is best effort: a missing class or a failed send is ignored, and `stop()` still
        // records `Stopped`.
        val serviceClass = runCatching { Class.forName(TOR_SERVICE_CLASS) }.getOrNull() ?: return
        runCatching {
            val action = staticString(serviceClass, "ACTION_STOP") ?: TOR_ACTION_STOP
            val packageExtra = staticString(serviceClass, "EXTRA_PACKAGE_NAME") ?: TOR_EXTRA_PACKAGE_NAME
            val intent = Intent(appContext, serviceClass).apply {
                this.action = action
                putExtra(packageExtra, appContext.packageName)
            }
            appContext.startService(intent)
        }
    }

    private fun prepareTorrc() {
        val torrcDir = embeddedTorrcParentDir()
        // The directory is kept under `noBackupFilesDir` with read, write and execute limited to
        // the owner. `readOnionHostname` reads the same path.
        val hiddenServiceDir = File(appContext.noBackupFilesDir, "dratania_onion_service").apply {
            mkdirs()
            setReadable(true, true)
            setWritable(true, true)
            setExecutable(true, true)
        }
        val torrcFile = File(torrcDir, "torrc")
        val content = buildString {
            appendLine("SocksPort $TOR_SOCKS_HOST:$TOR_SOCKS_PORT")
            appendLine("HiddenServiceDir ${hiddenServiceDir.absolutePath}")
            appendLine("HiddenServiceVersion 3")
            // Virtual port 80 of the onion address is forwarded to local port 8787.
            appendLine("HiddenServicePort 80 127.0.0.1:8787")
            val bridgeLines = torBridgeConfigLines()
            // Bridge directives are written only when the user has configured at least one usable
            // line.
            if (bridgeLines.isNotEmpty()) {
                appendLine("UseBridges 1")
                appendLine("ClientUseIPv4 1")
                for (line in bridgeLines) {
                    appendLine(line)
                }
            }
        }
        // The whole file is overwritten on every start, so removed bridges disappear from the
        // config.
        torrcFile.writeText(content, Charsets.UTF_8)
    }

    // Non-empty, non-comment lines; bare bridge addresses get a "Bridge " prefix.
    private fun torBridgeConfigLines(): List<String> {
        return settingsStore.readTorBridgeLines()
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line ->
                if (line.startsWith("Bridge ", ignoreCase = true) ||
                    line.startsWith("ClientTransportPlugin ", ignoreCase = true)
                ) {
                    line
                } else {
                    "Bridge $line"
                }
            }
    }

    private fun embeddedTorrcParentDir(): File {
        val serviceClass = runCatching { Class.forName(TOR_SERVICE_CLASS) }.getOrNull()
        val fromService = runCatching {
            // A static `getTorrc(Context)` on the service is invoked with a null receiver. Any
            // failure, or a null result, falls back to the app-private "TorService" directory.
            val method = serviceClass?.getMethod("getTorrc", Context::class.java)
            method?.invoke(null, appContext) as? File
        }.getOrNull()
        fromService?.parentFile?.let {
            it.mkdirs()
            return it
        }
        return appContext.getDir(TOR_SERVICE_DIR_NAME, Context.MODE_PRIVATE)
    }

    private fun readOnionHostname(): String? {
        val file = File(appContext.noBackupFilesDir, "dratania_onion_service/hostname")
        if (!file.isFile) {
            return null
        }
        val raw = file.readText(Charsets.UTF_8).trim()
        // Content that does not end in ".onion" is treated as not yet available.
        return raw.takeIf { it.endsWith(".onion") }
    }

    private suspend fun waitForOnionHostname(): String? {
        // This polls 40 times at 500 ms intervals, about 20 seconds in all.
        repeat(40) {
            val hostname = readOnionHostname()
            if (hostname != null) {
                return hostname
            }
            delay(500)
        }
        return null
    }

    private fun isSocksPortOpen(host: String, port: Int): Boolean {
        return runCatching {
            // The connect uses a 900 ms timeout, and the socket is closed straight away. Any
            // exception, such as a refused connection or a timeout, counts as closed.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 900)
            }
            true
        }.getOrDefault(false)
    }

    /**
     * This returns null if the field is missing, not static, or not a String.
     */
    private fun staticString(clazz: Class<*>, fieldName: String): String? = runCatching {
        clazz.getField(fieldName).get(null) as? String
    }.getOrNull()

    companion object {
        private const val TOR_SOCKS_HOST = "127.0.0.1"
        private const val TOR_SOCKS_PORT = 9050
        private const val TOR_SERVICE_DIR_NAME = "TorService"
        private const val TOR_SERVICE_CLASS = "org.torproject.jni.TorService"
        private const val TOR_ACTION_START = "org.torproject.android.intent.action.START"
        private const val TOR_ACTION_STOP = "org.torproject.android.intent.action.STOP"
        private const val TOR_EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"
    }
}
