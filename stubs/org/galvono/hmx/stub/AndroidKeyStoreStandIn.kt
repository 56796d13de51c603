/*
 * Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks. Secret keys live in memory for
 * the life of the JVM: KeyStore "AndroidKeyStore" holds them by alias, and KeyGenerator "AES" takes a
 * KeyGenParameterSpec and keeps the key it makes under the spec's alias, as the device does. Tests and the start
 * harness call install().
 */
package org.galvono.hmx.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Installs the provider once; one left by another Robolectric sandbox is replaced. */
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Certificate entries are refused here, while AndroidKeyStore on a device accepts them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            // The key is a plain SecretKeySpec whose bytes getEncoded() returns, and the spec's
            // purposes, block modes and user-authentication settings are not enforced on it; on a
            // device AndroidKeyStore returns a key whose getEncoded() gives null and which can be
            // used only as the spec allows.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
