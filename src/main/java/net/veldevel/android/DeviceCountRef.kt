/*
 * Suspending function value that counts devices for the currently signed-in account via
 * AppModel.devices.
 */
package net.veldevel.android

private class DeviceCountRef(private val model: AppModel, private val state: AppState) : suspend () -> net.veldevel.android.account.DeviceCount {
	/**
	 * The account is read at each call, and checkNotNull throws IllegalStateException when no
	 * account is set.
	 */
	override suspend fun invoke() = model.devices.count(checkNotNull(state.account).token)
}
