/*
 * Runs the device VPN: it owns the capture interface and a libbox CommandServer engine, and
 * applies every change through one actor coroutine that reads Reload, Stop and Health commands
 * from an unbounded channel. Starts, package changes, network changes and engine callbacks call
 * requestReload, which bumps the generation counter and queues a Reload. The actor then runs
 * guardedReload, which opens the interface, picks a profile and policy, and loads the engine with
 * traffic guarded. A prober coroutine sends Health samples tagged with the generation they were
 * measured against; the actor drops stale samples, releases the guard on the first success, and on
 * repeated failures guards traffic again and fails over through switchWayIn. Other coroutines
 * renew office presence and publish traffic counters, engineLock serializes engine loads with
 * shutdown, and the companion gives outside code sockets that bypass the tunnel or go through it.
 */
package net.veldevel.android.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import go.Seq
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.veldevel.android.ContentBlocklistStore
import net.veldevel.android.MainActivity
import net.veldevel.android.PolicyStore
import net.veldevel.android.ProfileVault
import net.veldevel.android.R
import net.veldevel.android.account.AccountStore
import net.veldevel.android.account.OfficePresenceClient
import net.veldevel.android.account.PlatformApi
import net.veldevel.android.account.PresenceFailure
import net.veldevel.policy.ApplicationTrafficEvidence
import net.veldevel.policy.CaptureRoutes
import net.veldevel.policy.EngineConfig
import net.veldevel.policy.IndirectFallback
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.LinkOrder
import net.veldevel.policy.Policy
import net.veldevel.policy.SpeedTestRouting
import net.veldevel.policy.TrafficMeter
import net.veldevel.policy.UdpTransportFallback
import net.veldevel.policy.VlessImporter
import net.veldevel.policy.VlessProfile
import net.veldevel.policy.WayIn
import net.veldevel.policy.enabledFilters
import net.veldevel.policy.throughDns

/**
 * Also serves as the engine's CommandServerHandler, so the engine can ask for a stop or reload
 * through serviceStop and serviceReload, which both queue onto the same actor channel.
 */
class SangVpnService : VpnService(), CommandServerHandler {

    /**
     * SupervisorJob keeps a crash in one coroutine (prober, presence, meter) from cancelling the
     * others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One consumer. Health samples, stop, and reload all arrive
    // as values on this channel and are applied in arrival order.
    private sealed interface Command {
        // Also carries the probe's measured duration, which becomes a latency sample, and the
        // failure text, which is null on success.
        data class Health(
            // The engine generation the probe was measured against;
            // a sample from an older generation is ignored.
            val epoch: Long,
            val success: Boolean,
            val millis: Long,
            val reason: String? = null,
            // A proxied application download advanced while the
            // probe failed.
            val applicationProgress: Boolean = false,
        ) : Command
        data object Reload : Command
        data object Stop : Command
    }

    /**
     * Unlimited capacity means trySend from any thread never fails for lack of room while the
     * channel is open, so callbacks can queue work without suspending.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)
    /**
     * Held by guardedReload, load and shutdown. JVM monitors are reentrant, so load can be called
     * from inside guardedReload while the lock is already held.
     */
    private val engineLock = Any()
    // Bumped on every engine change so that older health samples are ignored.
    private val generation = AtomicLong()
    /**
     * Set first in onDestroy; requestReload, publish, showNotification and the companion accessors
     * check it so nothing acts on a dead service.
     */
    @Volatile private var destroyed = false
    @Volatile private var revoked = false
    /**
     * String resource published with the final phase in shutdown; set when office presence fails
     * or runs out.
     */
    @Volatile private var endMessage: Int? = null
    private var platform: AndroidPlatform? = null
    @Volatile private var server: CommandServer? = null
    /**
     * Cached effective policy, reused across reloads until policyStale is set by a start without
     * KEEP_POLICY.
     */
    private var appliedPolicy: Policy? = null
    @Volatile private var policyStale = true
    /**
     * The profile (null in no-server mode) and policy of the current load. It is null during a
     * reload or after a failure, which pauses the prober and the traffic meter.
     */
    @Volatile private var snapshot: Pair<VlessProfile?, Policy>? = null
    /**
     * Elapsed realtime of the last load; sets the settling window and the minimum time spent on a
     * way before switching.
     */
    private var loadedAt = 0L
    /**
     * Marks when the current guardedReload began, for the connect trace step.
     */
    private var engineStartedAt = 0L
    /**
     * True only while traffic is released; read off-thread by the prober delay, tunnelSocket and
     * speedRoute.
     */
    @Volatile private var healthy = false
    /**
     * Consecutive counted probe failures; changed only on the actor thread.
     */
    private var healthFailures = 0
    /**
     * Expiry of the current presence proof in epoch seconds; 0 means there is no proof.
     */
    @Volatile private var presenceUntil = 0L
    @Volatile private var presenceServer: String? = null
    @Volatile private var endpoint: String? = null
    // The account's server id of the loaded profile, for the speed test's tunnel route.
    @Volatile private var loadedServerId: String? = null
    private var tun: ParcelFileDescriptor? = null
    private var captureBypassesLan = false

    /**
     * Failover pins for the next reload: the way, the relay id, and whether the same-node HTTPS
     * carrier is wanted (null accepts either).
     */
    private var forcedWay: WayIn? = null
    private var forcedRelay: String? = null
    private var forcedHttps: Boolean? = null
    /**
     * Null means the classical key exchange has not been tried on this network; switchWayIn sets
     * true for one retry, and recordConnected stores what worked.
     */
    private var classicTry: Boolean? = null
    // Set by a start without KEEP_POLICY; the actor clears the failover state on the next reload.
    @Volatile private var failoverReset = false
    /**
     * The key-exchange choice of the current load, and the network key it was chosen for.
     */
    private var classicTls = false
    private var classicNetwork = ""
    /**
     * Replaced whenever a preflight reports an edge; passed to EngineConfig.create.
     */
    private var cdnEdge = "172.67.159.201"
    /**
     * ECH config from EchConfig, or null when none could be obtained.
     */
    private var cdnEch: String? = null
    /**
     * CDN when the last preflight saw the node give no data but a CDN path looked usable;
     * otherwise null.
     */
    private var preflightWay: WayIn? = null
    private var loadedMethod: ConnectionMethod? = null
    /**
     * Keys from UdpTransportFallback.key and IndirectFallback.key for transports and relays
     * already given up; cleared on resets and network or method changes.
     */
    private val failedTransports = mutableSetOf<String>()
    private val failedRelays = mutableSetOf<String>()
    /**
     * Elapsed realtime of the last full failover restart, which is throttled to one per 20
     * seconds.
     */
    private var lastRestart = 0L
    /**
     * Up to SAMPLES probe durations from the current load; their median is recorded as the way's
     * speed.
     */
    private val samples = mutableListOf<Long>()
    /**
     * Installed package name to UID, rebuilt on every reload and passed to the engine config for
     * per-app rules.
     */
    private var uids: Map<String, Int> = emptyMap()
    // The route order the current engine is holding, so a failover
    // can move to the next one instead of back to the first.
    @Volatile private var candidates: List<VlessProfile> = emptyList()
    /**
     * Per-network memory of speeds, ways that worked and key-exchange choice; created on first
     * use.
     */
    private val speeds by lazy { WaySpeedStore(this) }
    /**
     * Key of the current physical network from WaySpeedStore; only the part before '-' goes to
     * Diagnostics.
     */
    private var network = "other"
    // Credential for the local helper proxy; it never leaves the device.
    private val password = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * Listens for package add, remove and replace so per-app routing sees the new UIDs.
     */
    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The UID index is rebuilt on reload.
            requestReload("application packages changed")
        }
    }

    /**
     * Heartbeat log that detects runs that ended without a clean stop.
     */
    private val continuity by lazy { ContinuityPrefs.log(applicationContext) }

    /** Whether the system blocks traffic outside this VPN (always-on lockdown), read live. */
    private val lockedDown: Boolean
        get() = Build.VERSION.SDK_INT >= 29 && runCatching { isLockdownEnabled }.getOrDefault(false)

    /**
     * isAlwaysOn and isLockdownEnabled exist only from API 29; any error reads as false rather
     * than breaking the heartbeat.
     */
    private fun publishSystemProtection() {
        val alwaysOn = Build.VERSION.SDK_INT >= 29 && runCatching { isAlwaysOn }.getOrDefault(false)
        TunnelRuntime.publishSystem(SystemProtection(alwaysOn, lockedDown))
    }

    /**
     * Sets up the Go bridge, registers the instance, reports an unclean previous run, creates the
     * notification channel and receiver, then launches the actor, prober, presence and meter
     * coroutines.
     */
    override fun onCreate() {
        super.onCreate()
        // The gomobile bridge needs the application context before any libbox call.
        Seq.setContext(applicationContext)
        accountService = this
        // Returns a gap only when the previous run left no clean stop; a read error is ignored.
        val gap = runCatching { continuity.started(System.currentTimeMillis()) }.getOrNull()
        if (gap != null) {
            Diagnostics.add("the previous run ended without a clean stop; nothing ran for about ${gap.seconds} s")
        }
        Diagnostics.add("service started")
        // Low importance keeps the persistent status notification silent.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // Package broadcasts carry a package: data URI, so the filter needs the "package" scheme
        // or it never matches.
        ContextCompat.registerReceiver(
            this, packages,
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_REPLACED); addDataScheme("package")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // The actor: the only place commands are applied.
        scope.launch {
            // The only consumer; commands run one at a time, so reloads, health handling and stop
            // never overlap here.
            for (command in commands) when (command) {
                Command.Reload -> guardedReload()

                // Shutdown runs before stopSelf. Returning ends the actor, so later queued
                // commands are never applied.
                Command.Stop -> {
                    shutdown()
                    stopSelf()
                    return@launch
                }

                is Command.Health -> {
                    // Drops samples from an older engine. For example, a probe that read epoch 7
                    // finishes after a reload bumped it to 8 and is ignored. Samples are also
                    // dropped while no load is in effect.
                    if (command.epoch != generation.get() || snapshot == null) continue
                    // The first success while guarded releases traffic and counts as connection,
                    // not as a latency sample.
                    if (command.success && !healthy) {
                        runCatching {
                            // A block-all guard is released on the running
                            // engine instead of reloading it.
                            if (usesLiveGuard()) {
                                // Unguards the running engine without a reload, then bumps the
                                // generation so samples measured while guarded are discarded.
                                server!!.sangSetGuarded(false)
                                healthy = true
                                generation.incrementAndGet()
                                Diagnostics.add("guard released on the existing engine")
                            } else {
                                // Reloads the engine with traffic released; load bumps the
                                // generation itself.
                                load(true)
                            }
                        }.onSuccess {
                            healthFailures = 0
                            publish(TunnelPhase.CONNECTED)
                            recordConnected()
                        }.onFailure {
                            // Release failed: stop the engine, keep traffic blocked and start
                            // over.
                            runCatching { server?.closeService() }
                            guard(R.string.vpn_engine_failed)
                            requestReload("active engine did not start")
                        }
                        continue
                    }
                    // A success on a healthy engine becomes a latency sample for way comparison.
                    if (command.success) {
                        healthFailures = 0
                        measured(command.millis)
                    } else if (healthy && command.applicationProgress) {
                        healthFailures = 0
                        Diagnostics.add(
                            "probe delayed while proxied application download advanced; retaining engine"
                        )
                    } else {
                        // Failures right after a load are not counted.
                        val age = SystemClock.elapsedRealtime() - loadedAt
                        // Failures within SETTLE_MS of a load are only logged.
                        if (age < SETTLE_MS) {
                            Diagnostics.add("settling (${age / 1000} s): ${command.reason}")
                        } else {
                        healthFailures++
                        Diagnostics.add("health failed #$healthFailures: ${command.reason} (way=${snapshot?.first?.way?.let { ConnectionMethod.of(it) }?.name}, healthy=$healthy)")
                        // Unhealthy engines guard on the first counted failure; healthy ones only
                        // after FAILURES_BEFORE_SWITCH, so one failure (count 1) keeps traffic
                        // flowing and the second guards it.
                        if (!healthy || healthFailures >= FAILURES_BEFORE_SWITCH) guard(R.string.vpn_health_failed)
                        // Failover also waits until the way has been loaded for MIN_WAY_TIME_MS,
                        // so a new way gets at least 15 s.
                        if (healthFailures >= FAILURES_BEFORE_SWITCH && age >= MIN_WAY_TIME_MS) switchWayIn()
                        }
                    }
                }
            }
        }

        // The prober feeds the same channel and never touches
        // health state itself.
        scope.launch {
            var lastProbe = 0L
            while (isActive) {
                // Polls faster while guarded, so a working link is released sooner.
                delay(if (healthy) 3_000 else 1_000)
                if (snapshot == null) continue
                val now = SystemClock.elapsedRealtime()
                // Every 30 s it checks that the account still allows what is loaded: no-server
                // mode for a profile-less load, or some connection profile otherwise.
                if (now - lastProbe >= 30_000) {
                    val store = AccountStore(this@SangVpnService)
                    val selectedStillFits = if (snapshot?.first == null) {
                        store.noServerMode()
                    } else {
                        runCatching { store.connectionProfile() }.getOrNull() != null
                    }
                    // Only managed accounts are rechecked; a mismatch triggers a reload instead of
                    // a probe.
                    if (store.managed && !selectedStillFits) {
                        requestReload("account profile changed")
                        lastProbe = now
                        continue
                    }
                    lastProbe = now
                }
                // A profile-less load has nothing to probe; guardedReload already confirmed it.
                if (snapshot?.first == null) continue
                // Captured before probing, so a reload during the probe makes this sample stale.
                val epoch = generation.get()
                val probeStarted = SystemClock.elapsedRealtime()
                // Application downlink before and after the probe, with -1 when unavailable;
                // ApplicationTrafficEvidence decides from both whether a failed probe may be
                // excused.
                val downlinkBefore = runCatching { server?.sangApplicationDownlink() }
                    .getOrNull() ?: -1L
                val current = snapshot?.first
                // Returns null on success or a failure reason. The callback records the endpoint
                // the probe reached for the traffic meter, and the last two arguments pass whether
                // the engine is still guarded and whether the profile uses hysteria or wireguard.
                val failure = ProxyHealth.probe(
                    password,
                    healthTimeout(),
                    { endpoint = it },
                    onLapis(),
                    !healthy,
                    current != null && (current.hysteria != null || current.wireguard != null),
                )
                // The whole probe duration, which doubles as the latency sample in measured.
                val measured = SystemClock.elapsedRealtime() - probeStarted
                val downlinkAfter = runCatching { server?.sangApplicationDownlink() }
                    .getOrNull() ?: -1L
                commands.send(
                    Command.Health(
                        epoch = epoch,
                        success = failure == null,
                        millis = measured,
                        reason = failure,
                        applicationProgress = ApplicationTrafficEvidence.canRetain(
                            healthy,
                            downlinkBefore,
                            downlinkAfter,
                        ),
                    )
                )
            }
        }

        // Presence renewal runs on its own and only reaches the actor through Stop.
        scope.launch { keepPresence() }

        // Traffic gauge and heartbeat. Nothing here restarts or selects anything.
        scope.launch {
            // Turns cumulative engine counters into published traffic figures; reset when no
            // sample is available outside GUARDED.
            val meter = TrafficMeter()
            var beat = 0
            while (isActive) {
                delay(1_000)
                val phase = TunnelRuntime.state.value.phase
                // Read once, so the null check and the later sangTraffic call use the same engine.
                val engine = server
                val live = snapshot != null && engine != null &&
                        (phase == TunnelPhase.CONNECTED || (phase == TunnelPhase.GUARDED && meter.active))
                beat++
                if (beat % 10 == 0) {
                    runCatching { continuity.beat(System.currentTimeMillis()) }
                    publishSystemProtection()
                }
                // Refreshes the widget every 5 s while traffic is being counted.
                if (live && beat % 5 == 0) SangWidgetProvider.refresh(this@SangVpnService)
                val counters = if (live) runCatching { engine!!.sangTraffic() }.getOrNull() else null
                if (counters != null && counters.available) {
                    TunnelRuntime.publishTraffic(
                        meter.record(counters.uplink, counters.downlink, System.currentTimeMillis(), endpoint)
                    )
                } else if (phase != TunnelPhase.GUARDED) {
                    // GUARDED keeps its figures while no sample is available.
                    meter.reset()
                    endpoint = null
                    TunnelRuntime.publishTraffic(null)
                }
            }
        }
    }

    /**
     * A service started with startForegroundService must call startForeground promptly, so the
     * notification is shown before any other work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification(TunnelRuntime.state.value.phase)
        if (intent?.action == STOP) {
            commands.trySend(Command.Stop)
        } else {
            // KEEP_POLICY keeps the applied policy and the failover state
            // of the previous start.
            if (intent == null || !intent.getBooleanExtra(KEEP_POLICY, false)) {
                policyStale = true
                failoverReset = true
            }
            publish(TunnelPhase.STARTING)
            requestReload("start or settings change")
        }
        // START_STICKY lets the system restart the service after it is killed, which takes the
        // null-intent path above.
        return START_STICKY
    }

    /** Every caller may cause work. No caller owns the engine. */
    private fun requestReload(reason: String = "way selection") {
        if (!destroyed) {
            Diagnostics.add("reload requested: $reason")
            generation.incrementAndGet()
            commands.trySend(Command.Reload)
        }
    }

    /** Keeps the capture up, picks a profile and (re)loads the engine. */
    private fun guardedReload() {
        // The whole reload holds engineLock, so shutdown cannot tear the engine down halfway
        // through.
        synchronized(engineLock) {
            if (destroyed) return
            // Consumes the reset a fresh start requested, once, before anything is selected.
            if (failoverReset) {
                failoverReset = false
                healthFailures = 0
                forcedWay = null; forcedRelay = null; forcedHttps = null
                failedTransports.clear(); failedRelays.clear()
            }
            // Traffic counts as guarded and no load as active until the new engine is confirmed;
            // the phase stays STARTING during a start and becomes GUARDED otherwise.
            healthy = false
            TunnelRuntime.failure = null
            snapshot = null
            engineStartedAt = SystemClock.elapsedRealtime()
            publish(if (TunnelRuntime.state.value.phase == TunnelPhase.STARTING)
                TunnelPhase.STARTING else TunnelPhase.GUARDED)
            runCatching {
                // Keep the current capture scope while an interface is open.
                val bypassLan = if (tun != null) captureBypassesLan
                    else runCatching { AccountStore(this@SangVpnService).effectivePolicy(PolicyStore(this@SangVpnService).read()).bypassLan }
                        .getOrDefault(false)
                // The interface goes up before the engine stops and restarts, so traffic is
                // captured and held rather than leaking while the engine loads.
                establishCapture(bypassLan)
                publishSystemProtection()
                // Stops the running engine; the CommandServer itself is kept and reused.
                server?.closeService()
                val store = AccountStore(this@SangVpnService)
                // A managed account in no-server mode runs without a profile.
                val profile: VlessProfile? = if (!store.managed || !store.noServerMode()) {
                    // Managed accounts offer every connection profile; otherwise the single
                    // profile stored in the vault is parsed, if present.
                    val profiles = if (store.managed) {
                        store.connectionProfiles()
                    } else {
                        listOfNotNull(ProfileVault(this@SangVpnService).read()?.let(VlessImporter::parse))
                    }
                    network = speeds.networkKey()
                    // On a new network, the key-exchange trial, carrier pin and failed transports
                    // from the old one no longer apply.
                    if (network != classicNetwork) {
                        classicNetwork = network
                        classicTry = null
                        forcedHttps = null
                        failedTransports.clear()
                    }
                    // An explicit trial wins; otherwise the choice remembered for this network is
                    // used.
                    classicTls = classicTry ?: speeds.classic(network)
                    val method = ConnectionMethod.current(this@SangVpnService)
                    val previousMethod = loadedMethod
                    // A change of the user's connection method drops all failover pins and failure
                    // sets.
                    if (previousMethod != null && previousMethod != method) {
                        forcedWay = null; forcedRelay = null; forcedHttps = null
                        failedTransports.clear(); failedRelays.clear()
                    }
                    loadedMethod = method
                    val cdnAllowed = method == ConnectionMethod.AUTO || method.way == WayIn.CDN
                    // The preflight runs only if a CDN profile exists and the method allows it,
                    // and is skipped when a way is forced and ECH is already cached.
                    if (profiles.any { it.way == WayIn.CDN } && cdnAllowed && (forcedWay == null || cdnEch == null)) {
                        // Returns the ECH config and whether it was freshly fetched; any failure
                        // gives no config, not fresh.
                        val (ech, fresh) = runCatching { EchConfig.get(this@SangVpnService) }
                            .getOrDefault(null to false)
                        cdnEch = ech
                        val preflight = runCatching { PlatformApi.preflight(this@SangVpnService) }.getOrNull()
                        if (preflight != null) {
                            preflight.edge?.let { cdnEdge = it }
                            // Leads with CDN only when the node gave no data and either an edge or
                            // ECH makes the CDN path usable.
                            preflightWay = if (!preflight.nodeAnswers && (preflight.edge != null || cdnEch != null))
                                WayIn.CDN else null
                            val node = if (preflight.nodeAnswers) "carries data" else "no data"
                            val cloudflare = if (preflight.edge != null) "carries data" else "no data"
                            val echState = if (ech == null) "none" else if (fresh) "fresh" else "saved"
                            val leading = preflightWay?.let { "; leading with $it" }.orEmpty()
                            Diagnostics.add("preflight: node $node, cloudflare $cloudflare, ech $echState$leading")
                        }
                    }
                    // Ways carried through DNS are dropped here; IndirectFallback.routes builds
                    // the candidate list from the direct ones.
                    val direct = profiles.filter { !it.way.throughDns }
                    val methodWay = method.way
                    // No indirect routes when the chosen method itself goes through DNS, or for an
                    // enterprise selection.
                    val mode = if (methodWay != null && methodWay.throughDns) {
                        IndirectMode.OFF
                    } else if (store.read()?.selected?.isEnterprise == true) {
                        IndirectMode.OFF
                    } else {
                        ConnectionMethod.indirectMode(this@SangVpnService)
                    }
                    val routes = IndirectFallback.routes(direct, mode, ConnectionMethod.relay(this@SangVpnService))
                    // Preference order: a failover pin, then the preflight's lead, then the
                    // fastest recently measured way, then the way that last worked here.
                    val preferred = forcedWay ?: preflightWay
                        ?: LinkOrder.prefer(speeds.fresh(network))
                        ?: speeds.worked(network)
                    // Orders routes using shared failure times, so ways that failed recently are
                    // pushed back.
                    candidates = LinkOrder.order(routes, failedAt, SystemClock.elapsedRealtime(), preferred)
                    // A fixed method keeps only candidates of that way.
                    methodWay?.let { chosen -> candidates = candidates.filter { it.way == chosen } }
                    // Latency samples belong to one load; a new selection measures afresh.
                    samples.clear()
                    Diagnostics.network = network.substringBefore('-')
                    Diagnostics.ways = candidates.joinToString(",") { ConnectionMethod.of(it.way).name }
                    Diagnostics.add(
                        "load: ways=${candidates.map { it.way }} network=${network.substringBefore('-')} " +
                            "forced=$forcedWay classic=$classicTls method=${method.name}"
                    )
                    // Pick order: exact match on way, relay and carrier pin; then way and relay;
                    // then the first candidate. With no forced way, neither match succeeds and the
                    // first candidate is loaded. An empty list throws MissingProfile.
                    candidates.firstOrNull {
                        it.way == forcedWay && it.indirect?.relayId == forcedRelay &&
                            (forcedHttps == null || (it.httpsUdpPath != null) == forcedHttps)
                    } ?: candidates.firstOrNull { it.way == forcedWay && it.indirect?.relayId == forcedRelay }
                        ?: candidates.firstOrNull()
                        ?: throw MissingProfile()
                } else {
                    null
                }
                // Only a managed account has a server id for the speed test.
                loadedServerId = if (profile != null && store.managed) store.read()?.selectedId else null
                // May throw PresenceFailure, which the failure handler below turns into a terminal
                // stop.
                if (profile != null) ensurePresence()
                // A cached policy is reused unless marked stale; a new one is published as
                // applied.
                val policy = appliedPolicy?.takeUnless { policyStale }
                    ?: AccountStore(this@SangVpnService)
                        .effectivePolicy(PolicyStore(this@SangVpnService).read())
                        .also {
                            appliedPolicy = it
                            policyStale = false
                            TunnelRuntime.publishApplied(it)
                        }
                uids = packageManager.getInstalledApplications(0)
                    .associate { it.packageName to it.uid }
                // Rebuilds the interface only if the policy's LAN scope differs from the one
                // opened above.
                establishCapture(policy.bypassLan)
                // Set before load, which reads the profile and policy from it.
                snapshot = profile to policy
                // The engine host is created once and reused until shutdown clears it.
                if (server == null) {
                    val root = File(noBackupFilesDir, "engine")
                    root.mkdirs()
                    Diagnostics.engineDirectory = root
                    // The engine appends to its log; start each run with a fresh one.
                    runCatching { File(root, "engine.log").delete() }
                    val temporaryRoot = File(cacheDir, "engine").apply { mkdirs() }
                    Libbox.setup(SetupOptions().apply {
                        basePath = root.absolutePath
                        workingPath = root.absolutePath
                        tempPath = temporaryRoot.absolutePath
                        fixAndroidStack = true
                        // Settings for the engine's storage paths and runtime behaviour; setup
                        // runs only before the first CommandServer of this instance.
                        logMaxLines = 0L
                        debug = false
                        powerReportEnabled = false
                        oomKillerDisabled = true
                    })
                    // The platform bridge calls back on physical network changes, which queues a
                    // reload.
                    platform = AndroidPlatform(this@SangVpnService) { requestReload("physical network changed") }
                    server = CommandServer(this@SangVpnService, platform!!)
                    server!!.start()
                }
                // Loads guarded; the prober's first success releases traffic.
                load(false)
                loadedAt = SystemClock.elapsedRealtime()
                // Without a profile there is nothing to probe: confirm at once.
                if (snapshot?.first == null) {
                    load(true)
                    publish(TunnelPhase.CONNECTED)
                }
            }.onFailure { it ->
                TunnelRuntime.failure = "${it.javaClass.simpleName}: ${it.message.orEmpty()}"
                    .replace(
                        Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"),
                        "[credential]",
                    ).replace(password, "[credential]")
                // Keep endpoint details out of the published failure text.
                val loaded = snapshot?.first
                // Endpoint values of one character or none are skipped, since replacing them would
                // mangle the whole text.
                if (loaded != null) listOf(
                    loaded.server,
                    loaded.serverName,
                    loaded.websocketHost,
                    loaded.websocketPath,
                ).forEach { sensitive ->
                    if (sensitive.length > 1) TunnelRuntime.failure =
                        TunnelRuntime.failure?.replace(sensitive, "[endpoint]")
                }
                Diagnostics.add("engine failed: ${TunnelRuntime.failure}")
                // A presence failure ends the service with its own message instead of retrying.
                val terminal = it as? PresenceFailure
                if (terminal != null) {
                    endMessage = terminal.resource
                    commands.trySend(Command.Stop)
                } else {
                    // Do not keep an active snapshot whose engine is dead.
                    snapshot = null
                    runCatching { server?.closeService() }
                    // With an interface still open, traffic stays blocked as GUARDED; otherwise
                    // the service reports STOPPED.
                    publish(
                        if (tun != null) TunnelPhase.GUARDED else TunnelPhase.STOPPED,
                        if (it is MissingProfile) R.string.vpn_profile_missing else R.string.vpn_engine_failed,
                    )
                    // Without an interface there is nothing left to protect, so the service
                    // removes its notification and stops.
                    if (tun == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
    }

    /**
     * Returns early when an interface is already open with the same LAN scope; otherwise builds
     * and establishes a new one.
     */
    private fun establishCapture(bypassLan: Boolean) {
        if (tun != null && bypassLan == captureBypassesLan) return
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addAddress("fd42:7361:6e67::1", 126)
        CaptureRoutes.of(bypassLan).forEach { (address, prefix) -> builder.addRoute(address, prefix) }
        // establish returns null when the app is not prepared as a VPN; checkNotNull turns that
        // into an exception that fails the reload.
        val fresh = checkNotNull(
            builder
                .addDnsServer("172.19.0.2")
                .addDnsServer("fd42:7361:6e67::2")
                .setConfigureIntent(openApp())
                .establish()
        )
        // The new interface is up before the old one is closed.
        runCatching { tun?.close() }
        // The interface and its LAN scope are updated together, which is what lets the early
        // return above compare them.
        tun = fresh
        captureBypassesLan = bypassLan
    }

    /**
     * Hands the engine the file descriptor of the open interface; fails unless the requested MTU
     * matches the 1500 the interface was built with and an interface is open.
     */
    fun tunDescriptor(options: TunOptions): Int {
        check(options.mtu == 1500)
        return checkNotNull(tun).fd
    }

    private fun classicTLS(): Boolean = classicTls

    /**
     * A live guard is used only with a loaded profile under BLOCK_ALL; then guarding and releasing
     * toggle the running engine instead of reloading it.
     */
    private fun usesLiveGuard(): Boolean {
        val snapshot = snapshot
        return snapshot?.first != null && snapshot.second.killSwitch == KillSwitchMode.BLOCK_ALL
    }

    /**
     * Build and load the engine config for the current snapshot.
     * [isHealthy] decides whether traffic is released or guarded.
     */
    private fun load(isHealthy: Boolean) {
        // Reentrant with guardedReload's hold on the same lock; fails if the service was destroyed
        // or no load is active.
        synchronized(engineLock) {
            check(!destroyed)
            val (profile, policy) = checkNotNull(snapshot)
            // Advanced before and after the load so that any health sample
            // taken meanwhile is stale.
            generation.incrementAndGet()
            // The finally bump runs even when loading throws, so a failed load also makes
            // in-flight samples stale.
            try {
        // Maps each enabled filter's key to the initial path of its blocklist file for the engine
        // config.
        val blocklistPaths = policy.enabledFilters().associate { rule ->
            rule.key to ContentBlocklistStore(this).initialPath(rule.key)
        }
        val config = EngineConfig.create(
            profile,
            policy,
            uids,
            isHealthy,
            password,
            null,
            blocklistPaths,
            classicTLS(), cdnEdge, cdnEch,
            ConnectionMethod.speed(this),
            usesLiveGuard(),
            Build.VERSION.SDK_INT < 30,
            speedTestUid = applicationInfo.uid,
        )
        // Validates the config first, so a bad config throws before startOrReloadService is
        // called.
        Libbox.checkConfig(config)
        server!!.startOrReloadService(config, OverrideOptions())
        // Under a live guard, a healthy load also unguards explicitly after the reload.
        if (usesLiveGuard() && isHealthy) server!!.sangSetGuarded(false)
        // Updated only after a successful load; a throw leaves the previous value.
        healthy = isHealthy
        loadedAt = SystemClock.elapsedRealtime()
            } finally {
                generation.incrementAndGet()
            }
        }
    }

    /**
     * Publishes the active way, closes the connect trace, and remembers for this network the way
     * and key exchange that worked.
     */
    private fun recordConnected() {
        val current = snapshot?.first
        val way = current?.way
        Diagnostics.add(
            "connected via ${way?.let { ConnectionMethod.of(it).name }}" +
                current?.httpsUdpPath?.let { " (same-node HTTPS carrier)" }.orEmpty()
        )
        TunnelRuntime.publishWay(way?.let {
            // The way is marked automatic when the user's method is AUTO.
            val automatic = ConnectionMethod.current(this) == ConnectionMethod.AUTO
            ActiveWay(it, automatic, current?.indirect?.relayName, current?.indirect?.multiplier, current?.indirect?.relayId)
        })
        if (engineStartedAt > 0) ConnectTraceRecorder.step(
            "engine", engineStartedAt, true,
            way?.let(::wayName).orEmpty(),
        )
        ConnectTraceRecorder.finish()
        // The way and the key exchange that worked are remembered per network.
        if (way != null) speeds.recordWorked(network, way)
        speeds.recordClassic(network, classicTls)
        // Pins the working key exchange, so switchWayIn's classical retry is not offered again on
        // this network.
        classicTry = classicTls
    }

    private fun wayName(way: WayIn): String = getString(ConnectionMethod.of(way).title)

    /**
     * The current way stopped getting through. First the same way with
     * the classical key exchange, then another UDP transport of the same
     * node, then the next way or relay; with nothing left, everything is
     * forgotten and the search starts over, at most every 20 seconds.
     */
    private fun switchWayIn() {
        // Each call takes at most one step and queues a reload. When nothing is left and a restart
        // is throttled, it does nothing and traffic stays guarded.
        val current = snapshot?.first ?: return
        val now = SystemClock.elapsedRealtime()
        // First step: the classical key exchange is tried once, only if it isn't in use and hasn't
        // been tried.
        if (!classicTLS() && classicTry == null) {
            classicTry = true
            healthFailures = 0
            Diagnostics.add("trying ${ConnectionMethod.of(current.way).name} with the classical key exchange")
            requestReload(); return
        }
        // Marks the current transport as failed, then tries another UDP transport of the same
        // node, pinning way and carrier.
        failedTransports += UdpTransportFallback.key(current)
        UdpTransportFallback.next(candidates, current, failedTransports)?.let { profile ->
            forcedWay = profile.way
            forcedRelay = null
            forcedHttps = profile.httpsUdpPath != null
            healthFailures = 0
            Diagnostics.add(
                "trying ${ConnectionMethod.of(current.way).name} via " +
                    "${if (forcedHttps == true) "same-node HTTPS carrier" else "native UDP"}"
            )
            requestReload()
            return
        }
        // Direct ways are marked failed in the shared time map; indirect routes are marked by
        // relay key.
        if (current.indirect == null) {
            failedAt[current.way] = now
        } else {
            failedRelays += IndirectFallback.key(current)
        }
        // Ways that failed within the last 30 minutes.
        val blocked = failedAt.filterValues { now - it < LinkOrder.RETRY_MS }.keys
        // Returns an index into candidates, or null when no other way or relay is left.
        val indirect = IndirectFallback.next(candidates, blocked, failedRelays)
        if (indirect != null) {
            // Moving to a direct candidate clears its way's failure time so LinkOrder does not
            // push it back.
            if (candidates[indirect].indirect == null) failedAt.remove(candidates[indirect].way)
            // Only ways whose speed is tracked record a failure in the network's speed store.
            if (current.way != WayIn.WEBSOCKET && current.way != WayIn.CDN &&
                !current.way.throughDns
            ) speeds.recordFailure(network, current.way)
            forcedWay = candidates[indirect].way
            forcedRelay = candidates[indirect].indirect?.relayId
            forcedHttps = candidates[indirect].httpsUdpPath != null
            healthFailures = 0
            Diagnostics.add("way ${ConnectionMethod.of(current.way).name} " +
                "given up; trying ${ConnectionMethod.of(candidates[indirect].way).name}")
            requestReload()
            return
        }
        // Full restart: needs more than one candidate and 20 s since the last one. It clears every
        // failure and pin, and flips the key exchange; for example, classicTls true gives
        // classicTry false.
        if (candidates.size > 1 && now - lastRestart > 20_000L) {
            lastRestart = now; failedAt.clear()
            forcedWay = null; forcedRelay = null; forcedHttps = null
            failedTransports.clear(); failedRelays.clear()
            healthFailures = 0; classicTry = !classicTLS()
            requestReload(); return
        }
    }

    /**
     * Healthy. On a DNS-carried way, go back to a direct way that has
     * not failed in the last 30 minutes. Otherwise record the median of
     * [SAMPLES] readings and move to the faster of REALITY and HYSTERIA,
     * trying the other one first if it was never measured here.
     */
    private fun measured(millis: Long) {
        // Only direct routes are measured or switched here; relayed routes return at once.
        val current = snapshot?.first ?: return
        if (current.indirect != null) return
        val way = current.way
        if (way.throughDns) {
            val now = SystemClock.elapsedRealtime()
            // Picks the first direct candidate whose way has no failure time, or one older than
            // LinkOrder.RETRY_MS.
            val recovery = candidates.firstOrNull {
                !it.way.throughDns &&
                    failedAt[it.way].let { failed -> failed == null || now - failed >= LinkOrder.RETRY_MS }
            } ?: return
            Diagnostics.add("trying ${ConnectionMethod.of(recovery.way).name} again after ${ConnectionMethod.of(way).name}")
            forcedWay = recovery.way; healthFailures = 0
            requestReload()
            return
        }
        // WEBSOCKET and CDN are not timed; only ways with speed records are compared.
        if (way == WayIn.WEBSOCKET || way == WayIn.CDN) return
        // Collects exactly SAMPLES readings per load. The middle of the sorted three is the
        // median, so [120, 80, 300] sorts to [80, 120, 300] and records 120.
        if (samples.size >= SAMPLES) return
        samples += millis
        if (samples.size < SAMPLES) return
        speeds.record(network, way, samples.sorted()[1])
        val measured = speeds.fresh(network)
        val peer = if (way == WayIn.REALITY) WayIn.HYSTERIA else WayIn.REALITY
        val now = SystemClock.elapsedRealtime()
        // The peer counts as untried if it is a candidate, has not failed recently and has no
        // fresh measurement on this network.
        val untriedPeer = candidates.any { it.way == peer } &&
            failedAt[peer].let { it == null || now - it >= LinkOrder.RETRY_MS } &&
            peer !in measured
        val better = if (untriedPeer) {
            peer
        } else {
            // With the peer measured, switch to whichever LinkOrder prefers, falling back to
            // HYSTERIA.
            if (peer !in measured) return
            LinkOrder.prefer(measured) ?: WayIn.HYSTERIA
        }
        // Reloads only when the better way differs and exists among candidates.
        if (better != way && candidates.any { it.way == better }) {
            forcedWay = better; healthFailures = 0
            requestReload(); return
        }
        // Otherwise the current way is pinned for later reloads.
        forcedWay = better
    }

    /**
     * True for the SOAR, COTTEN and MASTER ways; used for the probe and for its longer timeout.
     */
    private fun onLapis(): Boolean = when (snapshot?.first?.way) {
        WayIn.SOAR, WayIn.COTTEN, WayIn.MASTER -> true
        else -> false
    }

    /**
     * Longer timeouts apply only without the HTTPS carrier and when healthy or on those ways: SOAR
     * 30 s, COTTEN and MASTER 120 s, others 8 s. Every other case uses 20 s, e.g. any guarded
     * REALITY probe.
     */
    private fun healthTimeout(): Long {
        if (snapshot?.first?.httpsUdpPath == null && (healthy || onLapis())) return when (snapshot?.first?.way) {
            WayIn.SOAR -> 30_000L
            WayIn.COTTEN, WayIn.MASTER -> 120_000L
            else -> 8_000L
        }
        return 20_000L
    }

    /** Cover the network holes, on the running engine where possible. */
    private fun guard(error: Int) {
        if (healthy) {
            healthy = false
            // Bumped before guarding, so samples from the released engine are dropped.
            generation.incrementAndGet()
            runCatching {
                if (usesLiveGuard()) server!!.sangSetGuarded(true) else load(false)
            }.onFailure {
                // If guarding fails, the engine is stopped and a reload rebuilds it guarded.
                runCatching { server?.closeService() }
                requestReload("guard could not be applied")
            }
        }
        publish(TunnelPhase.GUARDED, error)
    }

    /**
     * No-op after destroy, so late calls cannot repost the notification.
     */
    private fun publish(phase: TunnelPhase, error: Int? = null) {
        if (destroyed) return
        TunnelRuntime.publish(phase, error)
        SangWidgetProvider.refresh(this)
        showNotification(phase)
    }

    /**
     * Immutable intent that opens the main screen; shared by the notification and the VPN
     * configure intent.
     */
    private fun openApp() = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Calling startForeground again with the same id replaces the notification text.
     */
    private fun showNotification(phase: TunnelPhase) {
        if (destroyed) return
        val text = when (phase) {
            TunnelPhase.CONNECTED -> R.string.vpn_connected
            TunnelPhase.STARTING -> R.string.vpn_starting
            else -> when (snapshot?.second?.killSwitch) {
                KillSwitchMode.SENSITIVE_ONLY,
                KillSwitchMode.DIRECT_ONLY,
                -> R.string.vpn_guarded_partial
                else -> R.string.vpn_guarded
            }
        }
        // Request code 1 keeps this stop intent apart from the open-app intent, which uses 0.
        val stop = PendingIntent.getService(this, 1,
            Intent(this, SangVpnService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE)
        startForeground(NOTIFICATION, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_logo).setContentTitle(getString(R.string.app_name))
            .setContentText(getString(text)).setContentIntent(openApp()).setOngoing(true)
            .setSilent(true)
            .addAction(0, getString(R.string.disconnect), stop).build())
    }

    /**
     * Clears the published state, closes the engine, platform bridge and interface in that order,
     * and publishes the end phase with any endMessage.
     */
    private fun shutdown() {
        synchronized(engineLock) {
            runCatching { continuity.stopped() }
            TunnelRuntime.publishSystem(null)
            Diagnostics.add("service stopped" + if (revoked) " (revoked by another VPN)" else "")
            ConnectTraceRecorder.clear()
            // Bumped so any sample still in flight is discarded.
            generation.incrementAndGet()
            snapshot = null
            appliedPolicy = null
            policyStale = true
            TunnelRuntime.publishApplied(null)
            runCatching { server?.closeService() }
            runCatching { server?.close() }
            // Cleared so the next reload creates a new CommandServer and reruns setup.
            server = null
            runCatching { platform?.close() }
            platform = null
            runCatching { tun?.close() }
            tun = null
            healthy = false
            endpoint = null
            TunnelRuntime.publishTraffic(null)
            // A revoke ends as REVOKED; every other stop ends as STOPPED.
            TunnelRuntime.publish(
                if (revoked) TunnelPhase.REVOKED else TunnelPhase.STOPPED,
                endMessage,
            )
            TunnelRuntime.publishPresence(null)
            SangWidgetProvider.refresh(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /** Prove office presence for the selected server unless a proof for it
     *  is still valid for more than a minute. */
    private fun ensurePresence() {
        // Presence gives session id, node and seat; null means the account asks for no proof, and
        // any stored proof is cleared.
        val presence = AccountStore(this).presence()
        if (presence == null) {
            presenceUntil = 0L
            presenceServer = null
            TunnelRuntime.publishPresence(null)
            return
        }
        val (sid, node, seat) = presence
        // Skips the proof when the same node holds one valid past the next 60 s. An expiry of
        // now+90 skips; now+30 proves again.
        if (node == presenceServer && presenceUntil > System.currentTimeMillis() / 1000 + 60) return
        // A zero expiry is published while the proof is in progress.
        TunnelRuntime.publishPresence(PresenceView(0L))
        // A null result means presence is no longer asked; failures throw and end the reload.
        val until = OfficePresenceClient.prove(this, sid, node, seat, true)
        presenceServer = node
        presenceUntil = until ?: 0L
        TunnelRuntime.publishPresence(until?.let { PresenceView(it) })
        Diagnostics.add(if (until == null) "office presence no longer asked" else "office presence proven")
    }

    /** Renews office presence while a server profile is loaded, and stops
     *  the service once the proof has run out. */
    private suspend fun keepPresence() {
        // Polls every 5 s; renewal is scheduled seat.renewSeconds after the first check for the
        // loaded node.
        var renewalDue = 0L
        while (coroutineContext.isActive) {
            delay(5_000)
            val loaded = snapshot
            val presence = if (loaded?.first != null) {
                AccountStore(this).presence()
            } else null
            // No profile, no presence or a different node cancels any schedule.
            if (presence == null || presence.second != presenceServer) {
                renewalDue = 0L
            } else {
                val (sid, node, seat) = presence
                val now = System.currentTimeMillis() / 1000
                // An expiry in the past ends the service; 0 is excluded because it means no proof
                // rather than an expired one.
                if (presenceUntil in 1..now) {
                    Diagnostics.add("office presence ran out")
                    endMessage = R.string.presence_lost
                    commands.trySend(Command.Stop)
                    return
                } else {
                    if (renewalDue == 0L) renewalDue = now + seat.renewSeconds
                    if (now >= renewalDue) try {
                        val anchor = OfficePresenceClient.prove(this, sid, node, seat, false)
                        presenceUntil = anchor ?: 0L
                        TunnelRuntime.publishPresence(anchor?.let { PresenceView(it) })
                        // A null result stops scheduled renewal until the next check restarts it.
                        renewalDue = if (anchor != null) now + seat.renewSeconds else 0L
                    } catch (proof: PresenceFailure) {
                        // A presence failure is published with its code while the old expiry
                        // stays; a retry follows in 20 s.
                        TunnelRuntime.publishPresence(PresenceView(presenceUntil, proof.code))
                        renewalDue = now + 20L
                    } catch (e: Exception) {
                        // Retried shortly; never a reason to drop the link.
                        renewalDue = now + 20L
                    }
                }
            }
        }
    }

    /**
     * Another VPN took over; the generation bump makes pending samples stale and the actor does
     * the shutdown.
     */
    override fun onRevoke() {
        revoked = true
        generation.incrementAndGet()
        commands.trySend(Command.Stop)
        TunnelRuntime.publish(TunnelPhase.REVOKED)
    }

    /**
     * destroyed is set before the scope is cancelled, so concurrent requestReload and publish
     * calls become no-ops; shutdown then runs directly because the actor may already be gone.
     */
    override fun onDestroy() {
        if (accountService === this) accountService = null
        destroyed = true
        scope.cancel()
        shutdown()
        unregisterReceiver(packages)
        super.onDestroy()
    }

    /**
     * The engine's stop request goes through the actor like any other stop.
     */
    override fun serviceStop() {
        commands.trySend(Command.Stop)
    }

    override fun serviceReload() {
        requestReload("native service requested it")
    }

    /**
     * System proxy operations are not supported here; status is a default object and the setters
     * throw.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()

    override fun setSystemProxyEnabled(enabled: Boolean) {
        error("Unsupported platform operation")
    }

    override fun triggerNativeCrash() {
        error("Unsupported platform operation")
    }

    override fun connectSSHAgent(): Int = error("Unsupported platform operation")

    /**
     * Engine debug messages are discarded.
     */
    override fun writeDebugMessage(message: String) = Unit

    /**
     * Thrown when no candidate profile exists; reported with the profile-missing message.
     */
    private class MissingProfile : Exception()

    /** See [speedRoute]. */
    class SpeedRoute(
        val serverId: String?,
        val way: WayIn?,
        val relayId: String?,
        val directPassword: String,
        val tunnelPassword: String,
        val lockdown: Boolean,
        val allows: (host: String, direct: Boolean) -> Boolean,
        val current: () -> Boolean,
    )

    /**
     * Static entry points for UI and networking code; they reach the running instance through
     * accountService.
     */
    companion object {
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION = 1
        /**
         * Two counted failures guard a healthy engine and trigger failover.
         */
        private const val FAILURES_BEFORE_SWITCH = 2
        /**
         * Three samples give a median through sorted()[1].
         */
        private const val SAMPLES = 3
        private const val MIN_WAY_TIME_MS = 15_000L
        private const val SETTLE_MS = 6_000L
        private const val STOP = "net.veldevel.STOP"
        private const val KEEP_POLICY = "net.veldevel.KEEP_POLICY"

        // The running service, for sockets opened outside it.
        @Volatile
        private var accountService: SangVpnService? = null

        // Ways that failed, by elapsed-realtime; shared across reconnects.
        private val failedAt = ConcurrentHashMap<WayIn, Long>()

        /** A socket that bypasses the tunnel when the service runs. */
        internal fun outsideSocket(network: Network?): Socket {
            // protect exempts the socket from the tunnel; if that fails it is closed and a plain
            // socket is used instead.
            val service = accountService
            if (service != null && !service.destroyed) {
                val socket = Socket()
                if (service.protect(socket)) return socket
                runCatching { socket.close() }
            }
            // Without a running service, the given network's factory is used when there is one,
            // otherwise a default socket.
            return network?.socketFactory?.createSocket() ?: Socket()
        }

        /** A socket through the local proxy while the tunnel is healthy. */
        internal fun tunnelSocket(host: String, port: Int): Socket? {
            // Returns null unless the instance is alive and traffic is released.
            val service = accountService ?: return null
            return if (!service.destroyed && service.healthy) {
                ProxyHealth.socks(service.password, host, port)
            } else {
                null
            }
        }

        /**
         * With no service, no protection is needed and it reports true; a destroyed service
         * reports false.
         */
        fun protectAccountSocket(fd: Int): Boolean =
            accountService?.let { !it.destroyed && it.protect(fd) } ?: true

        /**
         * The running tunnel as the speed test sees it, or null when none is loaded: the server
         * and way it carries, the passwords of its local speed-test inbound, and live checks of
         * whether a host may be tested and whether this is still the loaded, healthy engine.
         */
        fun speedRoute(): SpeedRoute? {
            // Null when no live service exists or no load is in effect.
            val service = accountService?.takeUnless { it.destroyed } ?: return null
            val loaded = service.snapshot ?: return null
            val (profile, policy) = loaded
            // The current check fails once the service is replaced or destroyed, the load changes
            // or traffic is guarded, so a test can tell that its route went stale.
            return SpeedRoute(
                serverId = service.loadedServerId,
                way = profile?.way,
                relayId = profile?.indirect?.relayId,
                directPassword = SpeedTestRouting.directPassword(service.password),
                tunnelPassword = SpeedTestRouting.tunnelPassword(service.password),
                lockdown = service.lockedDown,
                allows = { host, direct -> SpeedTestRouting.allows(policy, setOf(service.packageName), host, direct) },
                current = { accountService === service && !service.destroyed && service.snapshot === loaded && service.healthy },
            )
        }

        /**
         * Starts as a foreground service; keepPolicy reuses the applied policy and keeps failover
         * state.
         */
        fun start(context: Context, keepPolicy: Boolean = false) {
            ContextCompat.startForegroundService(
                context, Intent(context, SangVpnService::class.java)
                    .putExtra(KEEP_POLICY, keepPolicy)
            )
        }

        /**
         * Delivers STOP through onStartCommand, which queues the Stop command for the actor.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, SangVpnService::class.java)
                    .setAction(STOP)
            )
        }
    }
}
