/*
 * Checks how ApiClient turns error answers into an AccountFailure's message resource,
 * session-ended flag and unreachable flag. setUp starts a loopback HTTPS server with ApiStandIn's
 * server context and makes ApiStandIn's client context the default SSLContext. It also puts the
 * server's address and port under ApiStandIn.PROPERTY. Every request is answered from the mutable
 * reply pair, which failure sets just before it calls ApiClient.request, so each case sees the
 * status and body it chose. tearDown stops the server and clears the property.
 */
package net.veldevel.android

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext
import net.veldevel.android.account.AccountFailure
import net.veldevel.android.account.ApiClient
import net.veldevel.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * ApiClient's failure mapping, against a TLS server (the stand-in's certificate) that answers each
 * request with a canned status and body.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    private lateinit var server: HttpsServer
    /**
     * Status and body sent for every request; the handler reads it on the server's thread at
     * request time, so failure must assign it before making the call.
     */
    private var reply = 200 to "{}"

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, read back from server.address below; a backlog
        // of 0 takes the system default.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ApiStandIn.serverContext())
        server.createContext("/") { exchange ->
            val bytes = reply.second.toByteArray()
            // For an empty body the length is 0, which makes the JDK server use chunked encoding;
            // closing the stream then ends the response with no bytes.
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Process-wide: any connection built from the default SSLContext accepts the server's
        // certificate from here on.
        SSLContext.setDefault(ApiStandIn.clientContext())
        // Set after start, because the port is known only once the server is bound.
        System.setProperty(ApiStandIn.PROPERTY, "127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0)
        System.clearProperty(ApiStandIn.PROPERTY)
    }

    /** method path -> status body -> (resource, session ended, unreachable). */
    private fun failure(method: String, path: String, status: Int, body: String): Triple<Int, Boolean, Boolean> {
        reply = status to body
        return try {
            ApiClient(RuntimeEnvironment.getApplication()).request(method, path, "token", "{}")
            // Reached only when request returns normally; error throws IllegalStateException,
            // which the catch below does not take, so the test fails and names the case.
            error("$method $path $status: no failure")
        } catch (failure: AccountFailure) {
            // The order (resource, unauthorized, unreachable) matches the expected triples in the
            // tests.
            Triple(failure.resource, failure.unauthorized, failure.unreachable)
        }
    }

    /**
     * Builds a body such as {"error":"rate_limited"}; the code goes in unescaped, so it must
     * contain no quote characters.
     */
    private fun code(code: String) = """{"error":"$code"}"""

    @Test
    fun unauthorizedEndsTheSessionExceptWhileSigningIn() {
        // A 401 on an ordinary call, whether GET or POST, gives session_expired with the
        // session-ended flag set.
        assertEquals(Triple(R.string.session_expired, true, false), failure("GET", "/api/v1/me", 401, code("unauthorized")))
        assertEquals(Triple(R.string.session_expired, true, false), failure("POST", "/api/v1/redeem", 401, code("unauthorized")))
        // On sign-in paths a 401 gives sign_in_invalid and leaves the session flag false, both
        // with an error code and, on the opaque finish path, with an empty body.
        assertEquals(Triple(R.string.sign_in_invalid, false, false), failure("POST", "/api/v1/login", 401, code("invalid_credentials")))
        assertEquals(Triple(R.string.sign_in_invalid, false, false), failure("POST", "/api/v1/opaque/login/finish", 401, ""))
    }

    @Test
    fun edgePagesAndNonJsonAnswersCountAsUnreachable() {
        // Each status here with an HTML body yields the network-error message and the unreachable
        // flag.
        for (status in listOf(502, 503, 521, 522, 523, 525, 526)) {
            assertEquals(Triple(R.string.account_network_error, false, true), failure("GET", "/api/v1/me", status, "<html>edge</html>"))
        }
        // The server's own JSON answer with such a status is its word, not an edge page.
        assertEquals(Triple(R.string.server_unavailable, false, true), failure("GET", "/api/v1/servers", 503, code("server_unavailable")))
        // Even status 200 counts as unreachable when the body is not JSON.
        assertEquals(Triple(R.string.account_network_error, false, true), failure("GET", "/api/v1/me", 200, "<html>portal</html>"))
    }

    @Test
    fun errorCodesMapToMessages() {
        // Each entry pairs (method, path, status to error code) with the message resource expected
        // for it.
        val cases = listOf(
            Triple("POST", "/api/v1/login", 403 to "device_limit") to R.string.device_sign_in_limit,
            Triple("POST", "/api/v1/signup", 409 to "username_taken") to R.string.username_unavailable,
            Triple("POST", "/api/v1/signup", 400 to "invalid_username") to R.string.sign_up_username_hint,
            Triple("POST", "/api/v1/signup", 429 to "rate_limited") to R.string.sign_up_rate_limited,
            Triple("POST", "/api/v1/password", 403 to "wrong_password") to R.string.err_wrong_password,
            Triple("POST", "/api/v1/password/reset", 400 to "invalid_code") to R.string.err_invalid_code,
            Triple("POST", "/api/v1/email", 400 to "invalid_email") to R.string.err_invalid_email,
            Triple("POST", "/api/v1/opaque/proof/finish", 403 to "wrong_password") to R.string.err_wrong_password,
            Triple("GET", "/api/v1/connection?server_id=a", 403 to "plan_expired") to R.string.plan_expired,
            Triple("GET", "/api/v1/connection?server_id=a", 403 to "quota_exhausted") to R.string.quota_exhausted,
        )
        for ((call, resource) in cases) {
            val (method, path, answer) = call
            // Only the resource is compared; the message names method, path and code so a failing
            // case can be identified.
            assertEquals("$method $path ${answer.second}", resource, failure(method, path, answer.first, code(answer.second)).first)
        }
    }
}
