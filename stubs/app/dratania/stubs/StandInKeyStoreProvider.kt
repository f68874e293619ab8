// Stand-in for the platform's "AndroidKeyStore" JCA provider (behind MasterKeys and
// EncryptedSharedPreferences), which Robolectric lacks. Keys live in memory
// (StandInKeyStoreSpi); AES keys come from StandInAesKeyGeneratorSpi. The start and the tests
// call install() before the first store opens.
package app.dratania.stubs

import java.security.Provider
import java.security.Security

class StandInKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in (in-memory)") {
    init {
        put("KeyStore.$NAME", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Replaces any provider of that name with this one. */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(StandInKeyStoreProvider())
        }
    }
}
