/*
 * Runs the gateway's latest-release lookup, stable or beta, on the injected dispatcher, IO by
 * default, instead of the caller's thread.
 */
package net.veldevel.android.update

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReleaseRepository(
    private val gateway: ReleaseGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun latest(beta: Boolean = false): ReleaseInfo =
        withContext(io) { gateway.latest(beta) }
}
