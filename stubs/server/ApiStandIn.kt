/*
 * Stand-in for the product's account API server (api.vpnservice.example, /api/v1/...), for runs
 * and tests on this machine only. It is not the product's server: it keeps accounts, sessions,
 * devices, favourites, profiles, usage and the servers list in memory, and answers only the
 * endpoints the app calls, with the reply fields and error codes the app reads.
 *
 * Transport: HTTPS on 127.0.0.1 (JDK HttpsServer) with its own certificate for
 * api.vpnservice.example (also updates.example, www.updates.example), made once with keytool:
 *
 *     keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 \
 *         -dname CN=api.vpnservice.example \
 *         -ext SAN=dns:api.vpnservice.example,dns:updates.example,dns:www.updates.example \
 *         -keystore standin.p12 -storetype PKCS12 -storepass standin -keypass standin
 *     (standin-trust.p12 holds the certificate alone, for -Djavax.net.ssl.trustStore)
 *
 * The app keeps its TLS and host-name check; it reaches the stand-in through the system property
 * `veldevel.api` = "host:port" (PlatformApi; the engine stand-in's bridge reads it too).
 * [ApiStandIn.start] sets that property and makes the JVM's default SSLContext trust the stand-in's
 * certificate (and nothing else, so a run cannot reach a real host by mistake); [ApiStandIn.stop]
 * clears the property.
 *
 * Routes live in one table ([ApiStandIn.route]); other areas add theirs the same way. Billing
 * answers unpaid: no endpoint can make an account paid. Only test code may change an account's
 * plan, through the internal [ApiStandIn.data].
 */
package net.veldevel.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: answered with [status] and `{"error": code}`. */
class Refusal(val status: Int, val code: String) : RuntimeException(code)

/** One request as a handler sees it. */
class Call(
    val method: String,
    val path: String,
    /** Decoded values of the `{name}` segments of the route pattern. */
    val params: Map<String, String>,
    /** Decoded query parameters. */
    val query: Map<String, String>,
    private val rawBody: String,
    /** The caller's session on an authenticated route, else null. */
    val session: StandInSession?,
) {
    /** The JSON body; a missing or malformed body is a 400. */
    val json: JSONObject by lazy {
        try {
            JSONObject(rawBody.ifBlank { "{}" })
        } catch (_: Exception) {
            throw Refusal(400, "invalid_request")
        }
    }

    fun param(name: String): String = params.getValue(name)
}

/** One entry of the route table. `{name}` in [pattern] matches one path segment. */
class Route(
    val method: String,
    val pattern: String,
    val auth: Boolean,
    val handler: (Call) -> Any,
) {
    private val parts = pattern.trim('/').split('/')

    fun match(path: String): Map<String, String>? {
        val segments = path.trim('/').split('/')
        if (segments.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part.startsWith("{") && part.endsWith("}")) {
                params[part.substring(1, part.length - 1)] = URLDecoder.decode(segment, "UTF-8")
            } else if (part != segment) {
                return null
            }
        }
        return params
    }
}

class ApiStandIn private constructor(
    private val server: HttpsServer,
    private val executor: ExecutorService,
    /** The in-memory accounts, sessions and servers; tests reach it, endpoints guard it. */
    internal val data: StandInData,
    private val pointsApp: Boolean,
) {
    private val routes = ArrayList<Route>()

    /** This stand-in's presence rules and proofs (test code sets the rules). */
    val presence = StandInPresence()

    /** This stand-in's speed-test quota and grants. */
    internal val speedTests = SpeedBook()

    /** The port the stand-in listens on (127.0.0.1). */
    val port: Int get() = server.address.port

    /** "127.0.0.1:port", the value of `veldevel.api` for this stand-in. */
    val address: String get() = "127.0.0.1:$port"

    /** Adds [handler] for `method path`; it returns a JSONObject/JSONArray (200) or throws [Refusal]. */
    fun route(method: String, pattern: String, auth: Boolean = false, handler: (Call) -> Any) {
        routes += Route(method, pattern, auth, handler)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        data.close()
        if (pointsApp && System.getProperty(PROPERTY) == address) System.clearProperty(PROPERTY)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to answer(exchange)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code).toString()
        } catch (error: Exception) {
            500 to JSONObject().put("error", "internal").toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): String {
        val method = exchange.requestMethod
        val uri = exchange.requestURI
        val path = uri.rawPath
        val rawBody = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val candidates = routes.mapNotNull { route -> route.match(path)?.let { route to it } }
        if (candidates.isEmpty()) throw Refusal(404, "not_found")
        val (route, params) = candidates.firstOrNull { it.first.method == method }
            ?: throw Refusal(405, "method_not_allowed")
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return synchronized(data) {
            val session = if (route.auth) {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty()
                    .takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
                data.session(token) ?: throw Refusal(401, "unauthorized")
            } else null
            when (val result = route.handler(Call(method, path, params, query, rawBody, session))) {
                is JSONObject, is JSONArray -> result.toString()
                else -> error("handler returned ${result.javaClass}")
            }
        }
    }

    companion object {
        /** The system property the app (PlatformApi) and the engine stand-in read. */
        const val PROPERTY = "veldevel.api"

        /**
         * Starts a stand-in on 127.0.0.1 ([port] 0 = any free port) with the account routes. With
         * [pointApp], `veldevel.api` points at it and the default SSLContext trusts it.
         */
        fun start(port: Int = 0, pointApp: Boolean = true): ApiStandIn {
            val loopback = InetAddress.getLoopbackAddress()
            val server = HttpsServer.create(InetSocketAddress(loopback, port), 0)
            val keys = standInStore("standin.p12")
            server.httpsConfigurator = HttpsConfigurator(serverContext(keys))
            val executor = Executors.newCachedThreadPool { task ->
                Thread(task, "api-stand-in").apply { isDaemon = true }
            }
            server.executor = executor
            val standIn = ApiStandIn(server, executor, StandInData(), pointApp)
            standIn.accountRoutes()
            standIn.shopRoutes()
            standIn.speedRoutes()
            standIn.updateRoutes()
            standIn.presenceRoutes()
            server.createContext("/") { exchange ->
                try {
                    standIn.handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            if (pointApp) {
                SSLContext.setDefault(clientContext(keys))
                System.setProperty(PROPERTY, standIn.address)
            }
            return standIn
        }

        /** A server context with the stand-in's key ([keys]: stubs/server/standin.p12). */
        internal fun serverContext(keys: KeyStore = standInStore("standin.p12")): SSLContext = keyContext(keys)

        /** A client context that trusts the stand-in's certificate only. */
        fun clientContext(keys: KeyStore = standInStore("standin.p12")): SSLContext = trustContext("standin" to keys)
    }
}

/** The password of the stand-ins' key stores (the .p12 files in stubs/server). */
internal val STORE_PASSWORD = "standin".toCharArray()

/** The key store stubs/server/[name] (PKCS12), found from the working directory up. */
internal fun standInStore(name: String): KeyStore {
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (dir != null) {
        val file = File(dir, "stubs/server/$name")
        if (file.isFile) return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASSWORD) } }
        dir = dir.parentFile
    }
    error("stubs/server/$name not found")
}

/** A server TLS context presenting the key in [keys]. */
internal fun keyContext(keys: KeyStore): SSLContext {
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    managers.init(keys, STORE_PASSWORD)
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
}

/** A client TLS context that trusts only the certificate of each alias in its key store. */
internal fun trustContext(vararg certificates: Pair<String, KeyStore>): SSLContext {
    val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        for ((alias, store) in certificates) setCertificateEntry(alias, store.getCertificate(alias))
    }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trust.init(trusted)
    return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
}

/** Launcher: runs a stand-in until the process is stopped. Argument: the port (default any). */
fun main(args: Array<String>) {
    val standIn = ApiStandIn.start(args.firstOrNull()?.toInt() ?: 0, pointApp = false)
    println("${ApiStandIn.PROPERTY}=${standIn.address}")
    println("trust store: stubs/server/standin-trust.p12 (PKCS12, password standin)")
    Thread.currentThread().join()
}
