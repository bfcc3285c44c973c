// A stand-in for the Android keystore (tests and local runs on a host), not the real thing:
// a plain JCA provider named "AndroidKeyStore" that keeps keys in memory, unprotected, for the
// life of the process. Robolectric has no Android keystore; this lets the app's vaults and
// device key run while they keep asking for the keystore by name.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", PairGenerator::class.java.name)
    }

    /** A key kept under an alias; a key pair's public half travels in [certificate]. */
    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /** Carries a public key the way the keystore hands one out: in a certificate. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String) = verify(key)
        override fun toString() = "stand-in certificate of ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("stand-in keystore takes no encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("stand-in keystore holds keys only")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not written out")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Like the Android keystore: nothing to read, the keys are already there.
        }
    }

    /** AES keys, 256 bits, made under the alias of the KeyGenParameterSpec. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            entries[checkNotNull(alias) { "not initialised" }] = Entry(key, null)
            return key
        }
    }

    /** Ed25519 key pairs, asked for as EC keys on the "ed25519" curve, as Android 13 and later do. */
    class PairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val curve = params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as? ECGenParameterSpec
            if (!curve?.name.equals("ed25519", ignoreCase = true)) {
                throw InvalidAlgorithmParameterException("the stand-in makes Ed25519 pairs only")
            }
            alias = aliasOf(params)
        }
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            entries[checkNotNull(alias) { "not initialised" }] = Entry(pair.private, PublicKeyCertificate(pair.public))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val entries = ConcurrentHashMap<String, Entry>()

        /**
         * The alias of an android.security.keystore.KeyGenParameterSpec, read by name: the test
         * runner may load Android's classes apart from this provider's.
         */
        private fun aliasOf(params: AlgorithmParameterSpec): String =
            params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String

        /** Puts the stand-in in place of any "AndroidKeyStore" not its own; the keys it holds stay. */
        fun install() {
            val current = Security.getProvider(NAME)
            if (current?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (current != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** Forgets every key, as a fresh device would have none. */
        fun clear() = entries.clear()
    }
}
