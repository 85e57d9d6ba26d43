/*
 * Runs each ProfileGateway call inside withContext on the io dispatcher, so callers can start
 * profile and account operations from any coroutine without blocking their own thread. Gateway
 * results and exceptions pass through unchanged.
 */
package net.veldevel.android.account

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Profile-management use cases over a [ProfileGateway], off the main thread on [io]. */
class ProfileRepository(
    private val gateway: ProfileGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    suspend fun setNickname(token: String, nickname: String): String =
        withContext(io) { gateway.setNickname(token, nickname) }

    /**
     * Returns nothing, so a failure shows up only as an exception from the gateway.
     */
    suspend fun changePassword(token: String, current: String, newPassword: String) {
        withContext(io) { gateway.changePassword(token, current, newPassword) }
    }

    suspend fun setEmail(token: String, password: String, email: String): String =
        withContext(io) { gateway.setEmail(token, password, email) }

    /**
     * Takes a username rather than a token, so it can run before sign-in, as resetPassword does.
     */
    suspend fun forgotPassword(username: String) {
        withContext(io) { gateway.forgotPassword(username) }
    }

    suspend fun resetPassword(username: String, code: String, newPassword: String) {
        withContext(io) { gateway.resetPassword(username, code, newPassword) }
    }

    suspend fun deleteAccount(token: String, password: String) {
        withContext(io) { gateway.deleteAccount(token, password) }
    }
}
