/*
 * Sends account API requests over up to three routes in turn (tunnel, Android TLS, then the libbox
 * bridge) and returns the body as JSON or throws AccountFailure. A route that returns null did not
 * send the request, so the next is tried; a route that may have sent it throws instead. The
 * bridge's route memory is restored into Libbox on construction and saved after each bridge call.
 */
package net.veldevel.android.account

import android.content.Context
import android.content.SharedPreferences

import go.Seq

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SangAPIPlatform

import net.veldevel.android.R
import net.veldevel.android.vpn.AccountPlatform
import net.veldevel.android.vpn.Diagnostics

import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    private val routePrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("sang_route", Context.MODE_PRIVATE)

    /**
     * Runs before platform and appContext are assigned, so it uses the constructor's context; a
     * failed restore is ignored.
     */
    init {
        Seq.setContext(context.applicationContext)
        routePrefs.getString("memory", null)?.let {
            try {
                Libbox.sangSetRouteMemory(it)
            } catch (_: Throwable) {
            }
        }
    }

    private val platform: SangAPIPlatform = AccountPlatform(context.applicationContext)
    private val appContext = context.applicationContext

    /**
     * Saves the memory only when it changed and is not exactly "|"; errors are ignored.
     */
    private fun rememberRoute() {
        try {
            val memory = Libbox.sangRouteMemory()
            if (memory != "|" && memory != routePrefs.getString("memory", null)) {
                routePrefs.edit().putString("memory", memory).apply()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * A gateway status with a non-JSON body, such as 502 with an HTML page, counts as unreachable;
     * a 502 with a JSON body still reaches the status handling in call.
     */
    private fun edgePage(status: Int, body: String): Boolean =
        status in setOf(502, 503, 521, 522, 523, 525, 526) &&
            !body.trimStart().run { startsWith("{") || startsWith("[") }

    /**
     * Any exception yields null, like an unsent request, and the finally block saves route memory
     * either way.
     */
    private fun bridge(method: String, path: String, token: String, body: String): Pair<Int, String>? =
        try {
            Libbox.sangAPIRequest(method, path, token, body, platform).let {
                it.status to it.body
            }
        } catch (_: Exception) {
            null
        } finally {
            rememberRoute()
        }

    /**
     * Logs the error class and message with dotted four-number addresses replaced by <ip>, cut to
     * 90 characters.
     */
    private fun note(what: String, error: Throwable) = Diagnostics.add(
        "$what: ${error.javaClass.simpleName} ${error.message.orEmpty().replace(Regex("\\d{1,3}(\\.\\d{1,3}){3}"), "<ip>").take(90)}"
    )

    /**
     * NotSent returns null so the next route is tried; any other exception means the request may
     * have arrived and becomes an unreachable AccountFailure.
     */
    private fun android(method: String, path: String, token: String, body: String): Pair<Int, String>? =
        try {
            PlatformApi.request(appContext, method, path, token, body).let {
                it.status to it.body
            }
        } catch (notSent: PlatformApi.NotSent) {
            note("account via Android TLS not sent", notSent.cause ?: notSent)
            null
        } catch (sent: Exception) {
            note("account via Android TLS no answer", sent)
            throw AccountFailure(R.string.account_network_error, unreachable = true)
        }

    /**
     * Also returns null when requestThroughTunnel gives no response, letting call fall through to
     * Android TLS.
     */
    private fun tunnel(method: String, path: String, token: String, body: String): Pair<Int, String>? =
        try {
            PlatformApi.requestThroughTunnel(method, path, token, body)?.let { it.status to it.body }
        } catch (notSent: PlatformApi.NotSent) {
            note("account via tunnel not sent", notSent.cause ?: notSent)
            null
        } catch (sent: Exception) {
            note("account via tunnel no answer", sent)
            throw AccountFailure(R.string.account_network_error, unreachable = true)
        }

    private fun call(method: String, path: String, token: String = "", body: String = ""): String {
        // The next route is tried only when the previous one did not send the request,
        // so a request that may have arrived is not repeated.
        var result = tunnel(method, path, token, body)
        if (result == null) {
            try {
                result = android(method, path, token, body)
            } catch (failure: AccountFailure) {
                // After an unanswered request only GET and login may be retried over the bridge.
                if (failure.unreachable && (method == "GET" || path == "/api/v1/login")) {
                    result = null
                } else {
                    throw failure
                }
            }
        }
        if (result == null) result = bridge(method, path, token, body)
        if (result == null) throw AccountFailure(R.string.account_network_error, unreachable = true)
        val (status, text) = result
        if (edgePage(status, text)) throw AccountFailure(R.string.account_network_error, unreachable = true)
        if (status != 200) {
            val loginTransaction = path.endsWith("login") ||
                path.startsWith("/api/v1/opaque/login/") ||
                path.startsWith("/api/v1/opaque/signup/")
            // A 401 on a login or signup path means rejected credentials, not an ended session;
            // the third flag is set for any status of 500 or more.
            val sessionEnded = status == 401 && !loginTransaction
            throw AccountFailure(failureResource(path, status, text), sessionEnded, status >= 500, status, errorCode(text))
        }
        return text
    }

    fun request(method: String, path: String, token: String = "", body: String = ""): JSONObject =
        try {
            JSONObject(call(method, path, token, body))
        } catch (error: AccountFailure) {
            throw error
        } catch (_: Exception) {
            throw AccountFailure(R.string.account_network_error, unreachable = true)
        }

    fun requestArray(method: String, path: String, token: String = "", body: String = ""): JSONArray =
        try {
            JSONArray(call(method, path, token, body))
        } catch (error: AccountFailure) {
            throw error
        } catch (_: Exception) {
            throw AccountFailure(R.string.account_network_error, unreachable = true)
        }
}
