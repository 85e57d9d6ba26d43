/*
 * Runs account calls on the io dispatcher and keeps the stored session in step with what the
 * gateway returns. Sign-in, sign-up and provision write the returned session straight to storage.
 * Refresh can run whole or be split into fetchRefresh and saveRefresh; both paths share
 * persistRefresh, which clears the rotation request and may attach a rotation token. Logout
 * revokes remotely, then clears local storage even if the revoke fails.
 */
package net.veldevel.android.account

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account operations backed by [AccountGateway], with sessions persisted in [SessionStorage].
 */
class AccountRepository(
    private val gateway: AccountGateway,
    private val storage: SessionStorage,
    // Dispatcher for all gateway and storage work.
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Whether the session storage is managed. */
    val managed: Boolean get() = storage.managed

    /** Logs in with a username and password and stores the session. */
    suspend fun login(username: String, password: String): AccountSession = withContext(io) {
        gateway.login(username, password).also(storage::write)
    }

    /** Username/password registration; stores the new session. */
    suspend fun signup(username: String, password: String, email: String): AccountSession = withContext(io) {
        // Username and e-mail are trimmed before they reach the gateway; the password is passed
        // exactly as typed.
        gateway.signup(username.trim(), password, email.trim()).also(storage::write)
    }

    /** Refreshes the session and persists the result. */
    suspend fun refresh(session: AccountSession): AccountSession = withContext(io) {
        persistRefresh(gateway.refresh(session))
    }

    /** The network half of [refresh]; nothing is persisted. */
    suspend fun fetchRefresh(session: AccountSession): AccountSession =
        withContext(io) { gateway.refresh(session) }

    /** Persists a session obtained from [fetchRefresh]. */
    suspend fun saveRefresh(session: AccountSession): AccountSession =
        withContext(io) { persistRefresh(session) }

    /**
     * Stores a refreshed session with the rotation request cleared. When the server asked for a
     * rotation, the gateway is asked for a rotation token; a token of 32 to 256 characters is
     * stored with the session, anything else keeps the session as already stored.
     */
    private fun persistRefresh(session: AccountSession): AccountSession {
        // The refreshed session is written with the flag cleared before any rotation call, so a
        // rotation that fails or is skipped still leaves it stored.
        val persisted = session.with(rotationRequested = false).also(storage::write)
        // The flag is read from the session as given, not from the cleared copy.
        if (!session.rotationRequested) return persisted
        val rotationToken = try {
            // A null result or a token outside 32..256 characters, such as one of 31 or 300,
            // returns the session stored above.
            gateway.rotateSession(persisted)
                ?.takeIf { it.length in 32..256 }
                ?: return persisted
        } catch (ce: CancellationException) {
            // Cancellation is never swallowed.
            throw ce
        } catch (_: Exception) {
            // Rotation is optional; keep the refreshed session.
            return persisted
        }
        return try {
            // The second write adds the token. If it throws, the caller gets the session from the
            // first write, without the token.
            persisted.with(token = rotationToken).also(storage::write)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            persisted
        }
    }

    /** Provisions a session from [session] and stores it. */
    suspend fun provision(session: AccountSession): AccountSession = withContext(io) {
        gateway.provision(session).also(storage::write)
    }

    /** Best-effort remote revoke, then local invalidation. */
    suspend fun logout(session: AccountSession?) {
        withContext(io) {
            try {
                session?.let(gateway::logout)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // The local session is invalidated even when the remote revoke fails.
            }
            // This is skipped only when the revoke is cancelled, since that exception is rethrown
            // above.
            storage.invalidate()
            // Signing out also leaves managed mode (AccountStore.useManual).
            (storage as? AccountStore)?.useManual()
        }
    }

    /** Reads the stored account session. */
    suspend fun read(): AccountSession? = withContext(io) { storage.read() }

    /** Invalidates the stored account session. */
    suspend fun invalidate() = withContext(io) { storage.invalidate() }

    /** Stores [session] as the account session. */
    suspend fun save(session: AccountSession) = withContext(io) { storage.write(session) }
}
