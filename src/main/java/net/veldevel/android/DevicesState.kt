/*
 * Device list screen state: loading, a loaded book that may be marked stale, or failed.
 */
package net.veldevel.android

import net.veldevel.android.account.DeviceBook

internal sealed interface DevicesState {
	data object Loading : DevicesState
	data class Loaded(
		val book: DeviceBook,
		val stale: Boolean = false,
	) : DevicesState

	data object Failed : DevicesState
}
