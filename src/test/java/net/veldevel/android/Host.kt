package net.veldevel.android

import android.app.Service
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/*
 * The host's part under Robolectric: what a device gives the app and the JVM lacks. Registered for every
 * test and for the start through robolectric.properties (shadows) and Host.install().
 */
object Host {
    /** Android Keystore: AES keys kept in memory, for ProfileVault. */
    fun install() {
        Security.removeProvider(KEYSTORE)
        Security.addProvider(KeystoreProvider())
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Runs the services the app started or stopped since the last call, as Android would: a started service
     * is created once and gets each start command; a stopped one (by the app or by itself) is destroyed, and a
     * start after that reaches a new instance.
     */
    fun serve() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            services[name]?.let { if (shadowOf(it.get()).isStoppedBySelf) services.remove(name)!!.destroy() }
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    /** Lets the app run for [millis]: the main looper, the services and the other threads. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            serve()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** Lets the app run, 100 ms at a time, until [done] holds or [millis] have passed: whether [done] held. */
    fun runUntil(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() >= end) return false
            run(100)
        }
        return true
    }

    /** Destroys the services still running (end of a test or of the start). */
    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    private const val KEYSTORE = "AndroidKeyStore"

    private class KeystoreProvider : Provider(KEYSTORE, "1.0", "in-memory keystore of the test host") {
        init {
            put("KeyStore.$KEYSTORE", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    private val keys = ConcurrentHashMap<String, SecretKey>()

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }
}

/** Scrolls every list on screen to the node [matcher] picks (lists that lack it are left as they are). */
fun SemanticsNodeInteractionsProvider.scrollListsTo(matcher: SemanticsMatcher) {
    val lists = onAllNodes(hasScrollToNodeAction())
    for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(matcher) }
}

/** The node [matcher] picks, scrolled into view when it sits in a list. */
fun SemanticsNodeInteractionsProvider.find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    if (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) scrollListsTo(matcher)
    return onNode(matcher).also { runCatching { it.performScrollTo() } }
}

/** Clicks the control labelled [label], scrolling a list or column to it first. */
fun SemanticsNodeInteractionsProvider.click(label: String, substring: Boolean = false) =
    find(hasText(label, substring) and hasClickAction()).performClick()

/** The tun device: establish() hands the app one end of a pipe (the device's tun is the host's). */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** String addresses go through Android's InetAddress.parseNumericAddress, which the JVM lacks: taken as given. */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        peers += pipe[1]
        return pipe[0]
    }

    companion object {
        /** The host's ends of the tun devices handed out. */
        val peers = mutableListOf<ParcelFileDescriptor>()
    }
}

/** Protecting a socket from the VPN needs the device's network stack: the host allows it. */
@Implements(VpnService::class)
class ShadowTunService : ShadowVpnService() {
    @Implementation
    fun protect(fd: Int): Boolean = true
}
