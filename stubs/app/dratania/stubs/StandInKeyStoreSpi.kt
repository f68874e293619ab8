// Stand-in for the platform's "AndroidKeyStore" KeyStore: an in-memory alias → secret key map,
// shared by every KeyStore instance in this class loader. Part of StandInKeyStoreProvider.
package app.dratania.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps every key in one static map shared by all instances, so keys are lost when the process
 * ends and load and store do nothing, unlike the platform AndroidKeyStore, which keeps keys across
 * app restarts.
 */
class StandInKeyStoreSpi : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        store(alias, key)
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("encoded key entries are not supported")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException("certificate entries are not supported")
    }

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    companion object {
        private val entries = ConcurrentHashMap<String, Pair<Key, Date>>()

        /** Called by StandInAesKeyGeneratorSpi for a key generated under an alias. */
        fun store(alias: String, key: Key) {
            entries[alias] = key to Date()
        }
    }
}
