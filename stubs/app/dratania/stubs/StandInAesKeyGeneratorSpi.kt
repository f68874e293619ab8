// Stand-in for the platform's "AndroidKeyStore" AES KeyGenerator: honours KeyGenParameterSpec's
// alias and key size, makes a random AES key and stores it in StandInKeyStoreSpi.
// Part of StandInKeyStoreProvider.
package app.dratania.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySizeBits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        alias = spec.keystoreAlias
        if (spec.keySize > 0) keySizeBits = spec.keySize
        require(keySizeBits in setOf(128, 192, 256)) { "unsupported AES key size $keySizeBits" }
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val target = alias ?: throw IllegalStateException("not initialised")
        val bytes = ByteArray(keySizeBits / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        StandInKeyStoreSpi.store(target, key)
        return key
    }
}
