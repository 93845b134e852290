/*
 * STAND-IN for the device keystore ("AndroidKeyStore"), which Robolectric lacks. A JCA provider
 * with that name: a KeyStoreSpi over an in-memory map of secret keys and an AES KeyGeneratorSpi
 * that reads KeyGenParameterSpec's keySize and keystoreAlias (by reflection, so the class loader
 * of the spec does not matter) and stores the key. Enough for MasterKey and
 * EncryptedSharedPreferences to write, read and reopen. Call FakeKeyStore.install() before the
 * first Prefs is built.
 */
package tech.jaldaza.smartkhata.stub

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps secret keys in one JVM-wide map shared by the keystore and the AES generator, which stores
 * each key made with an alias under it. Unlike the device keystore, its keys are plain
 * SecretKeySpecs whose bytes can be read, and a spec's purposes and block modes are ignored.
 */
object FakeKeyStore {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once per JVM; later calls do nothing. */
    @Synchronized fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "keystore stand-in") {
            init {
                putService(svc("KeyStore", "AndroidKeyStore") { Store() })
                putService(svc("KeyGenerator", "AES") { AesGen() })
            }
            private fun svc(type: String, alg: String, make: () -> Any) =
                object : Service(this, type, alg, "stub.$type.$alg", null, null) {
                    override fun newInstance(p: Any?): Any = make()
                }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of this call, not the time the key was stored as the device keystore
         * does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as? SecretKey ?: SecretKeySpec(key.encoded, key.algorithm)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGen : KeyGeneratorSpi() {
        private var size = 256
        private var alias: String? = null
        private var random = SecureRandom()
        override fun engineInit(r: SecureRandom?) { r?.let { random = it } }
        override fun engineInit(keysize: Int, r: SecureRandom?) { size = keysize; engineInit(r) }
        override fun engineInit(spec: AlgorithmParameterSpec?, r: SecureRandom?) {
            engineInit(r)
            spec ?: return
            fun get(name: String) = runCatching { spec.javaClass.getMethod(name).invoke(spec) }.getOrNull()
            (get("getKeySize") as? Int)?.takeIf { it > 0 }?.let { size = it }
            alias = get("getKeystoreAlias") as? String
        }
        override fun engineGenerateKey(): SecretKey {
            val k = SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES")
            alias?.let { keys[it] = k }
            return k
        }
    }
}
