// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name whose key store keeps RSA
// key pairs in memory by alias, made by its RSA KeyPairGenerator from a KeyPairGeneratorSpec. Registered by the tests and
// the phone start, never by the app.
package stubs

import java.io.InputStream
import java.io.OutputStream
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
import java.util.Collections
import java.util.Date

class KeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    /** A certificate that only carries its public key, as the app reads it. */
    class KeyCertificate(private val key: PublicKey) : Certificate("stand-in") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        /**
         * verify accepts any key without checking a signature, whereas Certificate.verify throws
         * SignatureException when the certificate was not signed by that key.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "stand-in certificate"
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        /**
         * This reports the current time on every call rather than the date the key pair was made,
         * which the device key store returns.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases() = Collections.enumeration(pairs.keys)
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        // KeyPairGeneratorSpec comes from Robolectric's sandbox, so its alias is read reflectively.
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * This always makes a 2048-bit key and ignores the size and other settings in the spec,
         * which the device key store applies to the key it generates.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }
            .generateKeyPair().also { pairs[alias] = it }
    }

    companion object {
        private val pairs: MutableMap<String, KeyPair> = java.util.concurrent.ConcurrentHashMap()
        fun register() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStub()) }
    }
}
