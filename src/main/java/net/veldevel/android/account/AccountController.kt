/*
 * Coordinates the account lifecycle (sign in, sign up, sign out, server choice, connect and
 * background refresh) against an AccountRepository and a TunnelControl, publishing every result
 * into the shared AppState flow. User actions go through perform(), which flags loading, runs the
 * body under one mutex, sends failures to fail() and, once the lock is released, may run a
 * deferred reconnect. Background refreshes fetch outside the mutex and take it only to apply the
 * result, and only if the account object is still the same snapshot and no foreground operation is
 * pending. Tunnel restarts go only through connect(), reloadIfActive() or the start inside fail().
 */
package net.veldevel.android.account

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.veldevel.android.AppState
import net.veldevel.android.R
import net.veldevel.android.failureText
import net.veldevel.android.vpn.ConnectTraceRecorder
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.Diagnostics
import net.veldevel.android.vpn.TunnelControl
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.policy.VlessImporter

class AccountController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val repository: AccountRepository,
    private val tunnel: TunnelControl,
) {
    /**
     * Serializes perform() bodies and the apply step of background refreshes, so account writes
     * from the two paths never interleave.
     */
    private val operations = Mutex()
    /**
     * True from perform() until its job completes; meanwhile further perform() calls are dropped
     * and background refreshes skip applying their result.
     */
    private var foregroundOperation = false
    /**
     * Set by selectServer() inside an operation and consumed by perform()'s completion handler,
     * after the mutex has been released.
     */
    private var reconnectAfter = false
    /**
     * Latest background fetch, started by refresh() or by connect()'s saved-link path; perform()
     * cancels it, and refresh() checks it so that fetches do not stack.
     */
    private var refreshJob: Job? = null

    /**
     * Picks the server id to connect to; a null result keeps the selected server.
     * When unset, connect() starts on the selected server.
     */
    var serverChooser: (suspend (AccountSession) -> String?)? = null

    /**
     * Diagnostics label built from the class's simple name, so an unreachable AccountFailure reads
     * "AccountFailure (unreachable)" and any other exception gets its bare class name.
     */
    private fun Throwable.kind(): String =
        javaClass.simpleName + if (this is AccountFailure) {
            if (unreachable) " (unreachable)" else " (refused)"
        } else ""

    /** Connection methods of the saved links for diagnostics, or "-" when none can be read. */
    private fun waysOf(session: AccountSession?): String =
        runCatching {
            // A null session, a null link or any parse error all collapse to "-".
            session?.savedLink()
                ?.let(VlessImporter::parseAll)
                ?.joinToString(",") { ConnectionMethod.of(it.way).name }
        }.getOrNull() ?: "-"

    /**
     * Fire-and-forget: the call is silently ignored while another foreground operation is pending,
     * and preparing only drives AppState.preparing.
     */
    fun perform(preparing: Boolean = false, operation: suspend () -> Unit) {
        if (foregroundOperation) return
        foregroundOperation = true
        // A pending background refresh holds a pre-update snapshot; let the
        // fresh server truth win.
        refreshJob?.cancel()
        // Clearing error keeps an earlier error from staying on screen during the new
        // attempt.
        state.update {
            it.copy(
                accountBusy = true,
                preparing = preparing,
                error = null,
            )
        }
        val job = scope.launch {
            try {
                operations.withLock { operation() }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled instead of reporting an
                // error through fail().
                throw error
            } catch (error: Exception) {
                fail(error)
            }
        }
        // Runs on success, failure and cancellation alike, so accountBusy and preparing are
        // always cleared.
        job.invokeOnCompletion {
            state.update {
                it.copy(accountBusy = false, preparing = false)
            }
            foregroundOperation = false
            // Honored only after the operation released its lock, so a reconnect
            // never races an in-flight save and restarts from the stale server.
            if (reconnectAfter) {
                reconnectAfter = false
                // Calling connect() here works because foregroundOperation was cleared just above;
                // if the tunnel stopped in the meantime, the deferred request is dropped.
                if (tunnel.state.value.active) connect()
            }
        }
    }

    /**
     * Always sets a message: an AccountFailure's own resource, or account_network_error for any
     * other exception, such as a plain IOException. Only an unauthorized AccountFailure also ends
     * the session.
     */
    suspend fun fail(error: Exception) {
        if (error is CancellationException) throw error
        if (error is AccountFailure && error.unauthorized) {
            repository.invalidate()
            state.update {
                it.copy(
                    account = null,
                    // Session-bound data must not survive the session.
                    shop = it.shop.withoutPersonalData(),
                )
            }
            // A live tunnel must not keep serving a link from a dead session.
            if (tunnel.state.value.active) tunnel.start()
        }
        state.update {
            it.copy(error = failureText(error))
        }
    }

    /** Refreshes the signed-in account; failures other than cancellation are ignored. */
    suspend fun refreshInOperation() {
        // Without a signed-in account there is nothing to refresh.
        val session = state.value.account ?: return
        try {
            val updated = repository.refresh(session)
            state.update { it.copy(account = updated) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Best effort: the current account stays as it is.
        }
    }

    /**
     * Persists first and publishes second, so the state never shows a session the repository did
     * not accept.
     */
    suspend fun saveSession(session: AccountSession) {
        repository.save(session)
        state.update { it.copy(account = session) }
    }

    /**
     * Only the username is trimmed; the password is passed exactly as typed.
     */
    fun signIn(username: String, password: String) = perform {
        val session = repository.login(username.trim(), password)
        state.update { it.copy(account = session) }
        // A live tunnel is reloaded so that it picks up the new session's links.
        reloadIfActive()
    }

    fun signUp(username: String, password: String, email: String) = perform {
        val session = repository.signup(username, password, email)
        // Show the account while the first server refresh completes.
        state.update { it.copy(account = session) }
        reloadIfActive()
        // If this refresh fails, fail() reports it, but the account set above stays in place.
        val updated = repository.refresh(session)
        state.update { it.copy(account = updated) }
    }

    fun refresh() {
        // Foreground operations own the account.
        if (foregroundOperation) return
        // Never stack a second fetch on one that is still running.
        if (refreshJob?.isActive == true) return
        // Later checks compare by identity (!==), so any replacement of the account object
        // discards this fetch, even when the contents are equal.
        val snapshot = state.value.account ?: return
        refreshJob = scope.launch {
            try {
                // Heavy I/O before the lock so it neither queues behind foreground
                // perform() blocks nor holds the mutex against them.
                val fetched = repository.fetchRefresh(snapshot)
                operations.withLock {
                    // The session may have ended, or perform() may own the account
                    // now; the snapshot predates this fetch, so never plant it.
                    if (foregroundOperation || state.value.account !== snapshot) return@withLock
                    val updated = repository.saveRefresh(fetched)
                    state.update { it.copy(account = updated) }
                    Diagnostics.add("account refresh ok: links=${waysOf(fetched)}")
                    // Reload when the account may no longer connect, or when the
                    // links changed while a live tunnel is still coming up.
                    val unchanged = fetched.savedLink() == snapshot.savedLink()
                    val stillComingUp = tunnel.state.value.active &&
                        tunnel.state.value.phase != TunnelPhase.CONNECTED
                    // For example, a fetched account that may not connect always reloads; changed
                    // links reload only while an active tunnel is not yet CONNECTED; changed links
                    // on a CONNECTED tunnel do not reload.
                    if (!fetched.mayConnect || (!unchanged && stillComingUp)) reloadIfActive()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Every failure is logged, but only an unauthorized failure for a still-current
                // snapshot ends the session.
                Diagnostics.add("account refresh failed: ${error.kind()}")
                // A 401 on an unattended refresh still means the session ended.
                operations.withLock {
                    if (!foregroundOperation && state.value.account === snapshot &&
                        error is AccountFailure && error.unauthorized
                    ) fail(error)
                }
            }
        }
    }

    /**
     * "none" clears the selection without any checks and drops the selected links; any other id
     * must name a listed, usable, ready server.
     */
    fun selectServer(id: String) = perform {
        val session = state.value.account ?: return@perform
        if (id != "none") {
            // An unknown id surfaces as the select_server message through fail().
            val selected = session.servers.firstOrNull { it.id == id } ?: run {
                throw AccountFailure(R.string.select_server)
            }
            if (!session.canUseServer(selected)) {
                throw AccountFailure(R.string.feature_subscription_required)
            }
            if (!selected.ready) {
                throw AccountFailure(R.string.server_unavailable)
            }
        }
        // Computed against the selection before the save, so reselecting the current server never
        // triggers a reconnect.
        val changed = id != session.selectedId
        val update = session.with(
            selectedId = id,
            uri = if (id == "none") null else session.links[id],
        )
        saveSession(update)
        // Apply to a live tunnel the same way Connect does. Deferred to after this
        // operation lock releases so the restart cannot race the save above.
        if (changed && tunnel.state.value.active) reconnectAfter = true
    }

    /** Reconnects a live tunnel, e.g. to apply an already-saved server change. */
    fun reconnectIfActive() {
        if (tunnel.state.value.active) connect()
    }

    fun signOut() = perform {
        repository.logout(state.value.account)
        if (tunnel.state.value.active) tunnel.stop()
        state.update {
            it.copy(account = null, shop = it.shop.withoutPersonalData())
        }
    }

    /**
     * A missing session is reported at once without starting an operation; otherwise all the work
     * runs inside perform() with preparing set.
     */
    fun connect() {
        // Without a session there is nothing to connect to.
        if (state.value.account == null) {
            state.update { it.copy(error = R.string.session_expired) }
            return
        }
        perform(preparing = true) {
            ConnectTraceRecorder.begin()
            val initialSession = checkNotNull(state.value.account)
            // A pick is used only if it differs from the current selection and names a listed
            // server that is ready and usable under the plan; otherwise connect falls back
            // silently to the current session.
            val picked = serverChooser?.invoke(initialSession)
            val session =
                if (picked != null && picked != initialSession.selectedId) {
                    val choice = initialSession.servers.firstOrNull {
                        it.id == picked && it.ready && initialSession.canUseServer(it)
                    }
                    if (choice != null) {
                        val switched = initialSession.with(
                            selectedId = picked,
                            uri = initialSession.links[picked],
                        )
                        saveSession(switched)
                        switched
                    } else initialSession
                } else initialSession
            // A server is selected, but the plan no longer allows its mode.
            if (session.selected != null && !session.selectedModeAllowed) {
                throw AccountFailure(R.string.feature_subscription_required)
            }

            // With no server selected, the session is only refreshed, and an unreachable panel is
            // swallowed so that the tunnel still starts below.
            if (session.noServerSelected) {
                try {
                    val refreshed = repository.refresh(session)
                    state.update { it.copy(account = refreshed) }
                } catch (error: AccountFailure) {
                    // An unreachable panel still lets the tunnel start.
                    if (!error.unreachable) throw error
                }
            } else {
                val saved = session.savedLink()
                // The fast path needs a saved link, a listed ready selected server and mayConnect
                // all at once.
                val canUseSelected = saved != null &&
                    session.servers.any {
                        it.id == session.selectedId && it.ready
                    } && session.mayConnect
                if (canUseSelected) {
                    // Start on the saved links at once and refresh them in the background.
                    val started = SystemClock.elapsedRealtime()
                    ConnectTraceRecorder.step("saved", started, true)
                    // The tunnel starts on the saved links before any network refresh, so
                    // connecting does not wait on the panel.
                    tunnel.start()
                    // This job lies outside perform()'s job, so accountBusy clears as soon as the
                    // operation returns, while the refresh continues in the background.
                    refreshJob = scope.launch {
                        Diagnostics.add("connect from saved links: ${waysOf(session)}")
                        try {
                            val fetched = repository.fetchRefresh(session)
                            operations.withLock {
                                // Never plant a snapshot fetched for a different account.
                                if (state.value.account !== session) return@withLock
                                val merged = repository.saveRefresh(fetched)
                                state.update { it.copy(account = merged) }
                                val provisioned = repository.provision(merged)
                                state.update { it.copy(account = provisioned) }
                                Diagnostics.add("links refreshed: ${waysOf(provisioned)}")
                                // Only a changed link set or presence must reach the
                                // running service.
                                val changed =
                                    provisioned.savedLink().linkSet() !=
                                    saved.linkSet() ||
                                    provisioned.presence[provisioned.selectedId] !=
                                    session.presence[session.selectedId]
                                if (changed) reloadIfActive()
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            Diagnostics.add("links refresh failed: ${error.kind()}")
                        }
                    }
                    // Returning here skips the tunnel.start() at the end, which has already run
                    // above.
                    return@perform
                }
                // Slow path: refresh, check the plan again, then provision links, all before the
                // tunnel starts.
                try {
                    // Without a usable saved link, refresh and provision first.
                    val cold = SystemClock.elapsedRealtime()
                    val refreshed = repository.refresh(session)
                    ConnectTraceRecorder.step("refresh", cold, true)
                    state.update { it.copy(account = refreshed) }
                    val linksStarted = SystemClock.elapsedRealtime()
                    // Checked again because the refreshed plan may differ from the stored one.
                    if (refreshed.selected != null && !refreshed.selectedModeAllowed) {
                        throw AccountFailure(R.string.feature_subscription_required)
                    }
                    val provisioned = repository.provision(refreshed)
                    ConnectTraceRecorder.step("links", linksStarted, true)
                    state.update { it.copy(account = provisioned) }
                } catch (error: AccountFailure) {
                    // With the panel unreachable, fall back to the saved links.
                    val fallback = session.savedLink()
                    // Refused failures, or an unreachable panel with no saved link, go on to
                    // fail(); only an unreachable panel with a saved link falls back.
                    if (!error.unreachable || fallback == null) throw error
                    // The fallback keeps the session but pins its selected links to the saved
                    // ones, and persists that before publishing it.
                    val offline = session.with(uri = fallback)
                    repository.save(offline)
                    state.update { it.copy(account = offline) }
                }
            }
            // Reached after the no-server branch, the slow path or the offline fallback, never
            // after the fast path.
            tunnel.start()
        }
    }

    /**
     * A null string yields an empty set.
     */
    private fun String?.linkSet(): Set<String> =
        this.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** Reloads a live service only: starting one is connect()'s job, never a side effect. */
    fun reloadIfActive() {
        // Does nothing when no tunnel is active.
        if (tunnel.state.value.active) tunnel.reload()
    }
}
