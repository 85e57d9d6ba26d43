/*
 * Removes a device through the repository and sets removeFailed when it throws anything other than
 * cancellation.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.DeviceItem
import net.veldevel.android.account.DevicesRepository

internal suspend fun removeDevice(
	devices: DevicesRepository,
	token: String,
	device: DeviceItem,
	removeFailed: MutableState<Boolean>,
	working: MutableState<String?>,
	confirm: MutableState<String?>,
	attempt: MutableIntState,
) {
	try {
		devices.remove(token, device.id)
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		removeFailed.value = true
	}
	// Runs after success and failure alike: clears the working and confirm ids and increments
	// attempt once per finished try.
	working.value = null
	confirm.value = null
	attempt.intValue++
}
