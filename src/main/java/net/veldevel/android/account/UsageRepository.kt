package net.veldevel.android.account

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Usage-history use case over a [UsageGateway], off the main thread on [io]. */
class UsageRepository(
    private val gateway: UsageGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Blocking gateway work runs on io; gateway failures propagate to the caller.
     */
    suspend fun history(token: String, days: Int): UsageHistory =
        withContext(io) { gateway.history(token, days) }
}
