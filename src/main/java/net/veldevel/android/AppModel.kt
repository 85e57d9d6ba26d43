/*
 * Holds the app's screen state in one state flow and the server list in a second, and hands
 * account, shop, policy and blackout work to controllers that share that same flow and the view
 * model's coroutine scope. On creation it installs the automatic server chooser, mirrors tunnel
 * state and applied policy into the state, and loads the stored policy, profile and account in the
 * background. It also loads installed apps, forwards widget server picks and refreshes the account
 * every minute. Most public methods only forward to a controller. Favourite sync and latency
 * measurement use flags, so a call made while one is running returns early.
 */
package net.veldevel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.veldevel.android.account.AccountController
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.DevicesRepository
import net.veldevel.android.account.ProfileRepository
import net.veldevel.android.account.UsageRepository
import net.veldevel.android.servers.ServerLatency
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.servers.ServerPreferences
import net.veldevel.android.speedtest.SpeedTestController
import net.veldevel.android.subscription.PurchaseOrder
import net.veldevel.android.subscription.ShopController
import net.veldevel.android.update.ReleaseRepository
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.WidgetServers
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.DomainRule
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.IpRule
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.Policy
import net.veldevel.policy.Route
import net.veldevel.policy.StarredServers
import net.veldevel.policy.TrafficSnapshot
import net.veldevel.policy.VlessImporter

class AppModel @JvmOverloads constructor(
    application: Application,
    private val dependencies: ClientDependencies = ClientDependencies.create(application)
) : AndroidViewModel(application) {
    /**
     * Set only by setForeground. The blackout controller's lambda and the minute loop read it each
     * time they need it, so they always see the current value.
     */
    private var foreground = false
    /**
     * The initial state carries only the stored display currency, or null when none is saved. The
     * loader in init replaces the other fields once it finishes.
     */
    private val mutable = MutableStateFlow(AppState(shop = ShopState(displayCurrency =
        dependencies.shopPreferences.getString("display_currency", null))))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Traffic is exposed straight from the tunnel and is never copied into AppState.
     */
    val traffic: StateFlow<TrafficSnapshot?> = dependencies.tunnel.traffic
    /**
     * Property initializers run in order, so this has to be declared before shopController, which
     * receives it.
     */
    private val accountController =
        AccountController(viewModelScope, mutable, dependencies.accounts, dependencies.tunnel)
    private val shopController = ShopController(viewModelScope, mutable, dependencies.shop,
        accountController, dependencies.shopPreferences)
    /**
     * Favourites, the auto flag and the synced baseline live in the same preferences store as the
     * shop settings.
     */
    private val serverPreferences = ServerPreferences(dependencies.shopPreferences)
    private val mutableServers = MutableStateFlow(ServerListState(favourites = serverPreferences.favourites,
        auto = serverPreferences.auto))
    val serverList: StateFlow<ServerListState> = mutableServers.asStateFlow()
    private val policyController = PolicyController(viewModelScope, mutable, dependencies.policy)
    /**
     * The lambda is read on each call rather than capturing the value of foreground once.
     */
    private val blackoutController =
        BlackoutController(viewModelScope, mutable, application) { foreground }
    /** The Speed test tab's controller, made when first used; it reads the account and tunnel from the current state. */
    val speedTest by lazy { SpeedTestController(application, viewModelScope) { mutable.value } }

    /**
     * Runs after every property initializer above, so all controllers and flows already exist.
     */
    init {
        // In automatic mode, measure latencies and pick the best server, skipping the active relay.
        accountController.serverChooser = chooser@{ session: AccountSession ->
            if (!mutableServers.value.auto) return@chooser null
            // A failed measurement gives an empty map, so older latencies stay. With +, new
            // entries replace old ones for the same server id.
            val measured = runCatching { ServerLatency.measure(session.servers) }
                .getOrDefault(emptyMap())
            mutableServers.update {
                it.copy(latencies = it.latencies + measured)
            }
            // With indirect routing on, the chosen relay is dropped from the candidates so it is
            // not also picked as the exit.
            val configured = if (ConnectionMethod.indirect(application)) {
                val chosen = ConnectionMethod.relay(application)
                session.servers.filterNot { it.id == chosen }
            } else session.servers
            ServerLatency.best(configured.filter(session::canUseServer), mutableServers.value.latencies,
                mutableServers.value.favourites)
        }
        viewModelScope.launch {
            dependencies.tunnel.state.collect { value -> mutable.update { it.copy(connection = value) } }
        }
        viewModelScope.launch {
            dependencies.tunnel.appliedPolicy.collect { value -> mutable.update {
                it.copy(appliedPolicy = value) } }
        }
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                val policyResult = runCatching { dependencies.policy.read() }
                val profileResult = runCatching { dependencies.profiles.read()
                    ?.let(VlessImporter::parse) }
                AppState(profile = profileResult.getOrNull(), policy = policyResult.getOrDefault(Policy()),
                    installed = emptyList(),
                    error = if (policyResult.isFailure || profileResult.isFailure)
                        R.string.load_failed else null)
            }
            // Cancellation is rethrown so the coroutine still stops when the scope is cancelled.
            // Any other failure is treated as having no stored account.
            val account = try {
                dependencies.accounts.read()
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { null }
            // The loaded state replaces the current one but keeps the fields other coroutines may
            // have set meanwhile: installed apps, shop and applied policy. The loader's error wins
            // over an earlier one, and the connection is read fresh from the tunnel.
            mutable.update { current ->
                loaded.copy(installed = current.installed,
                    error = loaded.error ?: current.error, connection = dependencies.tunnel.state.value,
                    account = account, shop = current.shop,
                    appliedPolicy = current.appliedPolicy, loading = false)
            }
            if (account != null) refreshAccount()
        }
        // Installed apps load alongside the main loader. A failure gives an empty list and
        // load_failed, while a success keeps whatever error is already set.
        viewModelScope.launch {
            val apps = withContext(Dispatchers.IO) { runCatching { dependencies.installedApps() } }
            mutable.update { it.copy(installed = apps.getOrDefault(emptyList()),
                error = if (apps.isFailure) R.string.load_failed else it.error) }
        }
        // Widget picks go through selectServer, so they also switch off automatic mode and clear a
        // matching relay.
        viewModelScope.launch { WidgetServers.requests.collect { selectServer(it) } }
        blackoutController.start()
        // Every 60 seconds the account and shop refresh, but only while signed in and either in
        // the foreground or connected. The loop ends when viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                if (mutable.value.account != null &&
                    (foreground || dependencies.tunnel.state.value.active)) {
                    refreshAccount()
                    refreshShopQuietly()
                }
            }
        }
    }

    /**
     * Coming to the foreground while signed in refreshes the account and syncs favourites at once,
     * without waiting for the next minute tick.
     */
    fun setForeground(value: Boolean) {
        foreground = value
        if (value && mutable.value.account != null) { refreshAccount(); syncFavourites() }
    }

    fun signIn(username: String, password: String) =
        accountController.signIn(username, password)

    fun signUp(username: String, password: String, email: String) =
        accountController.signUp(username, password, email)

    fun refreshAccount() = accountController.refresh()

    /**
     * A manual pick turns off automatic mode. If the picked server is the current relay, the relay
     * is cleared so one server is not used for both.
     */
    fun selectServer(id: String) {
        if (mutableServers.value.auto) setAuto(false)
        if (ConnectionMethod.relay(getApplication()) == id) {
            ConnectionMethod.setRelay(getApplication(), "")
        }
        accountController.selectServer(id)
    }

    fun selectRelay(id: String) =
        setIndirectRouting(ConnectionMethod.indirectMode(getApplication()), id)

    /**
     * Does nothing when signed out.
     */
    fun setIndirectRouting(mode: IndirectMode, id: String) {
        val current = mutable.value.account ?: return
        val previousMode = ConnectionMethod.indirectMode(getApplication())
        val previousRelay = ConnectionMethod.relay(getApplication())
        // Allowed ids are empty (clearing the relay), the current relay, or a ready,
        // non-enterprise server other than the selected one. Anything else throws
        // IllegalArgumentException before any setting is saved.
        require(id.isEmpty() || id == previousRelay || current.servers.any {
            it.id == id && it.id != current.selectedId && it.ready && !it.isEnterprise
        })
        ConnectionMethod.setRouting(getApplication(), mode, id)
        // Reconnects when the mode changes, or when the relay changes in a mode other than OFF.
        // Changing the relay while OFF only saves it, with no reconnect.
        if (previousMode != mode || (mode != IndirectMode.OFF && previousRelay != id)) {
            accountController.reconnectIfActive()
        }
    }

    fun setAuto(on: Boolean) {
        serverPreferences.auto = on
        mutableServers.update { it.copy(auto = on) }
    }

    /**
     * The reconnect happens only when switching from manual mode, so the chooser can pick a
     * server. When auto was already on, the call just measures again.
     */
    fun chooseAuto() {
        val wasAuto = mutableServers.value.auto
        setAuto(true)
        measureServers()
        if (!wasAuto) accountController.reconnectIfActive()
    }

    /**
     * Adds the id when absent and removes it when present, then saves and syncs.
     */
    fun toggleFavourite(id: String) {
        val current = mutableServers.value.favourites
        val changed = if (id in current) current - id else current + id
        serverPreferences.favourites = changed
        mutableServers.update { it.copy(favourites = changed) }
        syncFavourites()
    }

    /**
     * Blocks a second sync from starting while one is in flight. It is cleared in the finally
     * block below.
     */
    private var syncingFavourites = false

    // Sends favourites added or removed since the last sync and merges the returned set locally.
    fun syncFavourites() {
        val token = mutable.value.account?.token ?: return
        if (syncingFavourites) return
        syncingFavourites = true
        viewModelScope.launch {
            try {
                // Only the differences from the last synced set are sent. For example, a previous
                // set {a, b} and a local set {b, c} send {c} as added and {a} as removed. A null
                // baseline counts as empty.
                val local = serverPreferences.favourites
                val previous = serverPreferences.synced ?: emptySet()
                val remote = dependencies.favourites.change(
                    token, local - previous, previous - local
                )
                // Preferences are read again after the network call, so toggles made during the
                // request are passed to the merge.
                val merged = StarredServers.merge(
                    remote, local, serverPreferences.favourites
                )
                // The server's set becomes the new baseline for the next diff.
                serverPreferences.synced = remote
                serverPreferences.favourites = merged
                mutableServers.update { it.copy(favourites = merged) }
            } catch (_: Exception) {
            } finally { syncingFavourites = false }
        }
    }

    private var measuring = false

    /**
     * Also starts a favourite sync. Measuring is skipped while one is running or while the tunnel
     * is active.
     */
    fun measureServers() {
        syncFavourites()
        if (measuring || dependencies.tunnel.state.value.active) return
        val servers = mutable.value.account?.servers.orEmpty().filter { it.ready }
        // With no account, or no ready servers, it returns before setting the measuring flag.
        if (servers.isEmpty()) return
        measuring = true
        mutableServers.update { it.copy(measuring = true) }
        viewModelScope.launch {
            val measured = runCatching { ServerLatency.measure(servers) }
                .getOrDefault(emptyMap())
            mutableServers.update {
                it.copy(latencies = it.latencies + measured, measuring = false)
            }
            measuring = false
        }
    }

    /**
     * Local favourites and the sync baseline are cleared before signing out, so the next account
     * starts from an empty set with no baseline.
     */
    fun signOut() {
        serverPreferences.favourites = emptySet()
        serverPreferences.synced = null
        mutableServers.update { it.copy(favourites = emptySet()) }
        accountController.signOut()
    }

    fun connect() = accountController.connect()

    fun chooseTurquoise() = ConnectionMethod.set(getApplication(), ConnectionMethod.TURQUOISE)

    /**
     * A failure to start the tunnel shows vpn_engine_failed instead of throwing to the caller.
     */
    fun applyPolicyNow() {
        runCatching { dependencies.tunnel.start() }.onFailure {
            mutable.update { it.copy(error = R.string.vpn_engine_failed) }
        }
    }

    fun disconnect() = runCatching { dependencies.tunnel.stop() }.onFailure {
        mutable.update { it.copy(error = R.string.vpn_engine_failed) }
    }.let { Unit }

    fun clearError() = mutable.update { it.copy(error = null) }

    fun consentDenied() = mutable.update { it.copy(error = R.string.vpn_consent_denied) }

    fun loadShop() = shopController.load()

    /**
     * Loads only when a catalog was already fetched, so the background loop never loads a shop
     * that was never opened.
     */
    private fun refreshShopQuietly() {
        if (mutable.value.shop.catalog != null) shopController.load(quiet = true)
    }

    fun quote(gb: Int, seats: Int, months: Int) = shopController.quote(gb, seats, months)

    fun buy(order: PurchaseOrder) = shopController.buy(order)

    fun loadTurquoise() = shopController.loadTurquoise()

    fun buyTurquoise(gb: Int) = shopController.buyTurquoise(gb)

    fun setAutoRenew(enabled: Boolean) = shopController.setAutoRenew(enabled)

    fun createInvoice(chain: String, sang: Long) =
        shopController.createInvoice(chain, sang)

    fun redeem(code: String) = shopController.redeem(code)

    fun clearRedeemed() = shopController.clearRedeemed()

    fun consumeOpenInvoice() = shopController.consumeOpenInvoice()

    fun refreshInvoice(id: String) = shopController.refreshInvoice(id)

    fun cancelInvoice(id: String) = shopController.cancelInvoice(id)

    fun setDisplayCurrency(code: String?) = shopController.setDisplayCurrency(code)

    fun quoteChange(order: PurchaseOrder) = shopController.quoteChange(order)

    fun clearChange() = shopController.clearChange()


    fun clearNotice() = shopController.clearNotice()

    val releases: ReleaseRepository get() = dependencies.releases

    val usage: UsageRepository get() = dependencies.usage

    val devices: DevicesRepository get() = dependencies.devices

    val profile: ProfileRepository get() = dependencies.profile
    /**
     * The policy controller is exposed inside the module only through the PolicyCommands type.
     */
    internal val policyCommands: PolicyCommands get() = policyController

    /** The newer build on the release channel (beta builds when [beta]), or null when none. */
    suspend fun checkForUpdate(beta: Boolean): UpdateOffer? = findUpdate(getApplication(), releases, beta)

    fun appRule(packageName: String, route: Route, sensitive: Boolean) =
        policyController.appRule(packageName, route, sensitive)

    fun defaultRoute(route: Route) = policyController.defaultRoute(route)

    fun addIp(raw: String, route: Route, sensitive: Boolean = false) =
        policyController.addIp(raw, route, sensitive)

    fun removeIp(rule: IpRule) = policyController.removeIp(rule)

    fun addDomainRule(raw: String, route: Route, sensitive: Boolean = false) =
        policyController.addDomainRule(raw, route, sensitive)

    fun removeDomainRule(rule: DomainRule) = policyController.removeDomainRule(rule)

    fun contentFilter(filter: ContentFilter, enabled: Boolean) =
        policyController.contentFilter(filter, enabled)

    fun addDomain(raw: String) = policyController.addDomain(raw)

    fun removeDomain(domain: String) = policyController.removeDomain(domain)

    fun allowDomain(raw: String) = policyController.allowDomain(raw)

    fun removeAllowedDomain(domain: String) =
        policyController.removeAllowedDomain(domain)

    fun filterExemptApp(packageName: String, exempt: Boolean) =
        policyController.filterExemptApp(packageName, exempt)

    fun killSwitch(mode: KillSwitchMode) = policyController.killSwitch(mode)

    fun bypassLan(enabled: Boolean) = policyController.bypassLan(enabled)

    /**
     * Does nothing for managed accounts.
     */
    fun importProfile(raw: String) {
        if (dependencies.accounts.managed) return
        viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    // The text is parsed before it is written, so text that fails to parse is
                    // never stored. The saved copy is trimmed.
                    val parsed = VlessImporter.parse(raw)
                    dependencies.profiles.write(raw.trim())
                    parsed
                }
                mutable.update { it.copy(profile = profile) }
                // The profile is put into the state before the account controller is asked to
                // reload an active tunnel.
                accountController.reloadIfActive()
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { mutable.update { it.copy(error = R.string.import_failed) } }
        }
    }

    /**
     * A failed delete leaves the profile in the state and shows save_failed. Cancellation is
     * rethrown as in the loader.
     */
    fun deleteProfile() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { dependencies.profiles.delete() }
                mutable.update { it.copy(profile = null) }
                accountController.reloadIfActive()
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { mutable.update { it.copy(error = R.string.save_failed) } }
        }
    }
}
