/*
 * Moves every device call of the gateway onto the io dispatcher with withContext, so callers
 * suspend instead of blocking; results and exceptions come back unchanged.
 */
package net.veldevel.android.account

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * io defaults to Dispatchers.IO; any other dispatcher can be passed in.
 */
class DevicesRepository(
    private val gateway: DevicesGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun count(token: String): DeviceCount = withContext(io) { gateway.count(token) }
    suspend fun devices(token: String): DeviceBook = withContext(io) { gateway.devices(token) }
    suspend fun rename(token: String, name: String) = withContext(io) { gateway.rename(token, name) }
    suspend fun remove(token: String, id: String) = withContext(io) { gateway.remove(token, id) }
}
