/*
 * Runs user-started network speed tests and publishes one view of providers, quota, progress,
 * result and saved history. refreshProviders shows cached providers first, then replaces them from
 * the server. start launches a coroutine that calls measure, which runs up to six rounds: prepare,
 * an optional quota grant, one native engine run, and a merge into the run's data. The single
 * active TestRun is the shared state: start refuses while it exists, cancel flags it, and the
 * finally block in start always finalizes and clears it.
 */
package net.veldevel.android.speedtest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import io.nekohasekai.mobiletest.Mobiletest
import io.nekohasekai.mobiletest.Run
import java.net.URI
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.veldevel.android.AppState
import net.veldevel.android.BuildConfig
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.ApiClient
import net.veldevel.android.vpn.SangVpnService
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.SpeedTestRouting
import net.veldevel.policy.WayIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * appState is called again at every check rather than captured, so account switches and VPN phase
 * changes during a run are seen.
 */
class SpeedTestController(context: Context, internal val scope: CoroutineScope, private val appState: () -> AppState) {
    internal val networks = context.getSystemService(ConnectivityManager::class.java)!!
    private val ownPackage = context.packageName
    private val api by lazy { ApiClient(context.applicationContext) }
    private val storage = context.getSharedPreferences("sang_speed_test", Context.MODE_PRIVATE)
    /**
     * builtIn always ends with the Cloudflare provider and is appended to every ranked list; a
     * parse failure leaves just that entry.
     */
    private val builtIn = runCatching { SpeedProvider.parse(org.json.JSONArray(BuildConfig.SPEED_TEST_ENDPOINTS), false) }.getOrDefault(emptyList()) + SpeedProvider.cloudflare
    internal val mutable = MutableStateFlow(SpeedTestView(builtIn, history = readHistory()))
    private var active: TestRun? = null
    private var refresh: Job? = null
    /**
     * Records whose quota the view holds, so a refresh for another account drops the old quota.
     */
    private var quotaAccount: String? = null
    val view: StateFlow<SpeedTestView> = mutable.asStateFlow()

    /**
     * Cancels any earlier refresh first so an older response cannot overwrite a newer one.
     */
    fun refreshProviders() {
        refresh?.cancel()
        val account = appState().account
        if (account == null) { mutable.value = mutable.value.copy(providers = builtIn, quota = null); return }
        val eligibleNodes = account.servers.filter { it.ready && !it.isEnterprise }.mapTo(mutableSetOf()) { it.id }
        val discovered = runCatching {
            // The cache is used only when it was written for the same user id; an empty or
            // malformed entry throws inside runCatching and gives no discovered providers.
            val cached = JSONObject(storage.getString("providers", "").orEmpty())
            if (cached.optString("account") == account.user?.id) SpeedProvider.parse(cached.optJSONArray("nodes"), true)
            else emptyList()
        }.getOrDefault(emptyList())
        mutable.value = mutable.value.copy(providers = rankedProviders(account, eligibleNodes, discovered), quota = mutable.value.quota.takeIf { quotaAccount == account.user?.id })
        refresh = scope.launch {
            val response = request(account, "GET", "/api/v1/speed-test/nodes?include_self=1&server_id=${Uri.encode(account.selectedId.orEmpty())}") ?: return@launch
            // Drops the response if the user switched accounts or a test started meanwhile, so the
            // provider list under a running test stays fixed.
            if (appState().account?.user?.id != account.user?.id || active != null) return@launch
            val providers = SpeedProvider.parse(response.optJSONArray("endpoints"), true)
            storage.edit().putString("providers", JSONObject().put("account", account.user?.id).put("nodes", org.json.JSONArray(providers.map { it.toJson() })).toString()).apply()
            setQuota(account, response.optJSONObject("quota"))
            mutable.value = mutable.value.copy(providers = rankedProviders(account, eligibleNodes, providers))
        }
    }

    /**
     * Discovered providers are limited to eligible nodes and ranked, then built-ins are appended
     * and the first entry per URL is kept, so a discovered provider beats a built-in with the same
     * URL. The selected server and relay count only while the tunnel is connected.
     */
    private fun rankedProviders(account: AccountSession, eligibleNodes: Set<String>, discovered: List<SpeedProvider>): List<SpeedProvider> {
        val connected = TunnelRuntime.state.value.phase == TunnelPhase.CONNECTED
        val way = TunnelRuntime.way.value
        val servers = account.servers.associate { it.id to it.regionId }
        return (rankSpeedProviders(discovered.filter { it.nodeId in eligibleNodes }, account.selectedId.takeIf { connected }, way?.relayId.takeIf { connected }, servers) + builtIn)
            .distinctBy { it.url }
    }

    /**
     * Silently ignores the call while a test runs, without consent, for a URL not in the current
     * list, or for a non-direct provider without an account whose subscription is active.
     */
    fun start(mode: SpeedMode, consent: Boolean, save: Boolean, providerUrl: String) {
        if (active != null || !consent) return
        val provider = mutable.value.providers.firstOrNull { it.url == providerUrl } ?: return
        val account = appState().account
        if (!provider.directOnly && (account == null || account.user?.subscriptionActive != true)) return
        val run = TestRun(mode, provider, account)
        // active is set before launching, so a second start is refused even before the coroutine
        // runs.
        active = run
        mutable.value = mutable.value.copy(running = true, phase = "preparing", route = "direct", retry = 0, samples = emptyList(), result = null)
        scope.launch {
            var retry = "failed"
            try {
                retry = measure(run)
            } finally {
                // Runs even on failure or cancellation: it stops the engine, waits for its report,
                // builds the final result and clears active.
                val attempt = run.attempt
                attempt?.native?.cancel()
                // Let a started native run report back before the result is finalized, then report
                // the tunnel bytes of a granted run.
                withContext(NonCancellable) { SpeedTestFinisher(attempt?.takeIf { it.native != null }, run, this@SpeedTestController).finish() }
                val status = if (run.cancelled) "cancelled" else retry
                val result = run.data.finish(run.expected, status, run.serverName, run.way?.name)
                val outcome = result.optString("status")
                // Only completed or partial results are saved, newest first; writeHistory keeps
                // 25.
                if (save && outcome in setOf("completed", "partial")) writeHistory(listOf(result) + mutable.value.history)
                mutable.value = mutable.value.copy(running = false, phase = outcome, retry = 0, samples = run.data.samples, result = result)
                active = null
            }
        }
    }

    /**
     * Returns a status or reason string. A round whose routes are already measured is skipped. For
     * example, if direct finished in round 0 but tunnel failed retryably, round 1 waits 1.2 s and
     * reruns with data.skip and data.remaining describing what is left.
     */
    private suspend fun measure(run: TestRun): String {
        var retry = "failed"
        var round = 0
        while (round < 6) {
            if (run.cancelled) return "cancelled"
            if (round > 0) {
                mutable.value = mutable.value.copy(phase = "preparing", retry = round, samples = run.data.samples)
                delay(1_200)
                if (run.cancelled) return "cancelled"
            }
            val prepared = prepare(run)
            if (prepared == null) {
                val refusal = run.refusal
                // The first round only waits out a VPN that is still starting.
                if (retryableTransition(run) && (round != 0 || refusal == "vpn_starting")) {
                    retry = refusal
                    round++
                    continue
                }
                return refusal
            }
            // The first successful prepare fixes the expected routes and tunnel path; prepare
            // later refuses a tunnel grant whose server, way or relay differ, so one result never
            // mixes two paths.
            if (run.expected.isEmpty()) {
                run.expected = prepared.routes
                if ("tunnel" in prepared.routes) {
                    run.server = prepared.route?.serverId
                    run.serverName = run.account?.servers?.firstOrNull { server -> server.id == run.server }?.name
                    run.way = prepared.route?.way
                    run.relay = prepared.route?.relayId
                }
            }
            if (run.data.allDone(prepared.routes)) {
                round++
                continue
            }
            if (prepared.grant != null && run.provider.nodeId != null && run.quotaId == null) {
                val quotaAccount = run.account ?: return "policy"
                // NonCancellable lets the grant request finish even after cancellation, so a
                // granted id is still recorded. Ids outside 1 to 128 characters count as missing
                // and end the run with quota.
                val response = withContext(NonCancellable) { request(quotaAccount, "POST", "/api/v1/speed-test/start", JSONObject().put("mode", run.mode.key).put("server_id", prepared.route?.serverId)).also { response -> run.quotaId = response?.optString("grantId")?.takeIf { id -> id.length in 1..128 } } }
                setQuota(quotaAccount, response)
                if (run.cancelled) return "cancelled"
                if (run.quotaId == null) return "quota"
            }
            // Stored on the run before the engine starts so cancel can reach its native handle.
            val attempt = Attempt().also { run.attempt = it }
            attempt.native = Mobiletest.start(
                run.mode.key,
                org.json.JSONArray(listOf(run.provider.toJson())).toString(),
                "direct" in prepared.routes,
                prepared.grant?.toString().orEmpty(),
                if (prepared.route != null) SpeedTestRouting.PORT else 0,
                prepared.route?.directPassword.orEmpty(),
                prepared.route?.tunnelPassword.orEmpty(),
                run.data.skip().toString(),
                run.data.remaining,
                // Its result event completes attempt.result, the only way the waits in measure and
                // in start's finally block end; its progress events feed the view.
                MeasurePlatform(prepared, this, attempt, run),
            )
            val networkFailed = Ref.BooleanRef()
            // Stops the native run once none of its prepared routes is usable anymore.
            val observer = scope.launch {
                TunnelRuntime.state.first {
                    !("direct" in prepared.routes && prepared.directAllowed() || "tunnel" in prepared.routes && prepared.tunnelAllowed())
                }
                networkFailed.element = true
                attempt.native?.cancel()
            }
            val native = try {
                attempt.result.await()
            } finally {
                observer.cancel()
            }
            run.attempt = null
            if (networkFailed.element) native.put("status", "network")
            run.data.merge(native)
            // A non-empty reason takes precedence over status; with neither, the round counts as
            // failed.
            retry = native.optString("reason").ifEmpty { native.optString("status", "failed") }
            // Stops when cancelled, when every expected route has data, or when the merged data
            // rules out another try.
            if (run.cancelled || run.data.allDone(run.expected) || !run.data.canRetry(native)) return retry
            round++
        }
        return retry
    }

    /**
     * Returns null with run.refusal set when nothing can be tested. A connected VPN without a
     * speed route counts as still starting. The closures in the result re-evaluate permission
     * later, which the observer in measure relies on.
     */
    private suspend fun prepare(run: TestRun): Prepared? {
        val status = appState()
        fun refuse(reason: String) = null.also { run.refusal = reason }
        if (!accountStillCurrent(run)) return refuse("account_changed")
        if (status.orgPolicy != null) return refuse("organization")
        if (status.policyPending) return refuse("policy_pending")
        if (status.preparing || status.connection.phase in setOf(TunnelPhase.STARTING, TunnelPhase.GUARDED)) return refuse("vpn_starting")
        val vpnLive = status.connection.phase == TunnelPhase.CONNECTED
        val route = SangVpnService.speedRoute().takeIf { vpnLive }
        if (vpnLive && route == null) return refuse("vpn_starting")
        val network = if (!vpnLive) networks.activeNetwork else null
        // Brackets are stripped from IPv6 hosts so routing checks compare bare addresses.
        val host = URI(run.provider.url).host.removeSurrounding("[", "]")
        val account = run.account
        val serverId = route?.serverId
        fun stateAllowsTests(): Boolean {
            val current = appState()
            return accountStillCurrent(run) &&
                current.orgPolicy == null &&
                !current.preparing &&
                !current.policyPending
        }
        fun tunnelAllowed(): Boolean =
            stateAllowsTests() &&
                serverId != null &&
                appState().account?.selectedId == serverId &&
                route?.allows?.invoke(host, false) == true
        // Returns null when direct testing is allowed, else a reason. Without a VPN it needs the
        // app's tunnel down, and the active network non-VPN with internet capability and permitted
        // by the effective policy for this package.
        fun directRefusal(): String? {
            if (!stateAllowsTests()) return "policy_pending"
            if (vpnLive) {
                if (route == null || !route.current()) return "vpn_starting"
                if (route.lockdown) return "lockdown"
                return if (route.allows(host, true)) null else "routing_rules"
            }
            val current = appState()
            if (current.connection.active || TunnelRuntime.state.value.active) return "vpn_starting"
            val caps = networks.getNetworkCapabilities(network) ?: return "no_network"
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return "other_vpn"
            if (network == networks.activeNetwork && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return if (SpeedTestRouting.allows(current.effectivePolicy, setOf(ownPackage), host, true)) null else "routing_rules"
            }
            return "no_network"
        }
        // Checked in order: no grant if the run excluded tunnel, the provider is direct-only,
        // there is no account, the tunnel is not allowed, or the route changed since the first
        // round. Node providers on a ready non-enterprise node get a local grant; otherwise only
        // the WebSocket way without a relay asks the server, keeping the grant only if its URL
        // matches.
        val tunnelGrant = when {
            run.expected.isNotEmpty() && "tunnel" !in run.expected || run.provider.directOnly -> null
            account == null || !tunnelAllowed() -> null
            !run.expected.isEmpty() && (serverId != run.server || route?.way != run.way || route?.relayId != run.relay) -> null
            run.provider.nodeId != null -> account.servers.firstOrNull { it.id == run.provider.nodeId && it.ready && !it.isEnterprise }?.let {
                JSONObject().put("url", run.provider.url).put("destination", run.provider.destination).put("routeId", "node-tunnel")
            }
            route?.way != WayIn.WEBSOCKET || route.relayId != null -> null
            else -> request(account, "GET", "/api/v1/speed-test?server_id=${Uri.encode(serverId)}")?.takeIf { it.optString("url") == run.provider.url }
        }
        val refusal = directRefusal()
        // Direct stays only if the first round included it, so later rounds never add a route the
        // result did not expect.
        val includeDirect = (run.expected.isEmpty() || "direct" in run.expected) && refusal == null
        val includeTunnel = tunnelGrant != null && tunnelAllowed()
        // With neither route, the direct reason wins; tunnel_unavailable appears only when direct
        // was allowed but not expected.
        if (!includeDirect && !includeTunnel) return refuse(refusal ?: "tunnel_unavailable")
        return Prepared(route, network, tunnelGrant.takeIf { includeTunnel }, buildSet {
            if (includeDirect) add("direct")
            if (includeTunnel) add("tunnel")
        }, { directRefusal() == null }, ::tunnelAllowed)
    }

    /**
     * Compares user ids, so no account then and now counts as the same.
     */
    private fun accountStillCurrent(run: TestRun) = appState().account?.user?.id == run.account?.user?.id

    /**
     * Only these refusals can clear by waiting, so only they let measure start another round.
     */
    private fun retryableTransition(run: TestRun) = run.refusal in setOf("vpn_starting", "no_network", "tunnel_unavailable")

    /**
     * Any exception from the client becomes null; the call runs on the IO dispatcher.
     */
    internal suspend fun request(account: AccountSession, method: String, path: String, body: JSONObject? = null) =
        withContext(Dispatchers.IO) { runCatching { api.request(method, path, account.token, body?.toString().orEmpty()) }.getOrNull() }

    /**
     * Ignores unparsable quota and quota for an account that is no longer current.
     */
    internal fun setQuota(account: AccountSession, response: JSONObject?) {
        val quota = SpeedQuota.parse(response) ?: return
        if (appState().account?.user?.id == account.user?.id) {
            quotaAccount = account.user?.id
            mutable.value = mutable.value.copy(quota = quota)
        }
    }

    /**
     * Only flags the run and stops the current engine; measure and start's finally block then
     * finish the result as cancelled.
     */
    fun cancel() { active?.also { it.cancelled = true; it.attempt?.native?.cancel() } }

    fun remove(id: String) = writeHistory(mutable.value.history.filterNot { it.optString("id") == id })
    fun clear() = writeHistory(emptyList())

    /**
     * Stored history that fails to parse or exceeds a million characters gives an empty list; at
     * most 25 entries are read.
     */
    private fun readHistory() = runCatching {
        val raw = storage.getString("results", "[]") ?: "[]"
        require(raw.length <= 1_000_000)
        val array = org.json.JSONArray(raw)
        (0 until minOf(array.length(), 25)).map(array::getJSONObject)
    }.getOrDefault(emptyList())

    private fun writeHistory(results: List<JSONObject>) {
        val list = results.take(25)
        storage.edit().putString("results", org.json.JSONArray(list).toString()).apply()
        mutable.value = mutable.value.copy(history = list)
    }

    /**
     * routes holds direct and/or tunnel; the closures recheck permission live and can turn false
     * mid-run.
     */
    internal class Prepared(val route: SangVpnService.SpeedRoute?, val network: Network?, val grant: JSONObject?, val routes: Set<String>, val directAllowed: () -> Boolean, val tunnelAllowed: () -> Boolean)

    internal class Attempt {
        var native: Run? = null
        val result = CompletableDeferred<JSONObject>()
    }

    internal class TestRun(val mode: SpeedMode, val provider: SpeedProvider, val account: AccountSession?) {
        val data = SpeedRunResult(mode, UUID.randomUUID().toString())
        var attempt: Attempt? = null
        var cancelled = false
        var server: String? = null
        var serverName: String? = null
        var way: WayIn? = null
        var relay: String? = null
        /**
         * Empty until the first successful prepare, then the fixed routes the result must cover.
         */
        var expected = emptySet<String>()
        var quotaId: String? = null
        /**
         * Set by prepare on every refusal; measure retries or returns on it.
         */
        var refusal = "policy"
    }
}
