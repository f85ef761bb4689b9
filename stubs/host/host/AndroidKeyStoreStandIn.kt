// Stands in for the device's Android Keystore, which Robolectric lacks: a java.security provider named
// "AndroidKeyStore" with a KeyStore that keeps secret keys in memory (for the life of the JVM) and an AES
// KeyGenerator that takes a KeyGenParameterSpec and stores the new key under the spec's alias. The Cipher
// ("AES/GCM/NoPadding") is the JDK's own. Tests and the start command call install(); app code never does.
package host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Generator and Store share the two maps, so a key generated under an alias is the one Store then
 * returns for it; install() registers the provider only when none named AndroidKeyStore is
 * present, so repeated calls add nothing.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()
    private val created = ConcurrentHashMap<String, Date>()

    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(object : Provider(NAME, "1.0", "Android Keystore stand-in") {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "InputStream not supported" }
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCreationDate(alias: String): Date? = created[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); created.remove(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("only secret keys")
            created[alias] = Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not supported")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore cannot be exported")
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialized")
            val bits = s.keySize.takeIf { it > 0 } ?: 256
            val raw = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            // Unlike the device keystore, whose keys are not extractable (getEncoded gives null),
            // this key exposes its raw bytes, and the spec's purposes, block modes and paddings
            // are ignored here rather than enforced.
            val key = SecretKeySpec(raw, "AES")
            keys[s.keystoreAlias] = key
            created[s.keystoreAlias] = Date()
            return key
        }
    }
}
