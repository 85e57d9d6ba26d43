/*
 * Counts the account's devices through model.devices using the account token, and throws
 * IllegalStateException when state.account is null.
 */
package net.veldevel.android

import net.veldevel.android.account.DeviceCount

class CountDevicesAction(
    private val model: AppModel,
    private val state: AppState,
) : suspend () -> DeviceCount {
    override suspend fun invoke(): DeviceCount = model.devices.count(
        checkNotNull(state.account).token,
    )
}
