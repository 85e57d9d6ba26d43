/*
 * Click handler for a confirmed removal that marks the device as working and clears any earlier
 * failure right away. It then launches removeDevice in the given scope, which later resets working
 * and confirm.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.veldevel.android.account.DeviceItem
import net.veldevel.android.account.DevicesRepository

internal class DeviceRemoveClick(
	private val device: DeviceItem,
	private val scope: CoroutineScope,
	private val working: MutableState<String?>,
	private val removeFailed: MutableState<Boolean>,
	private val devices: DevicesRepository,
	private val token: String,
	private val confirm: MutableState<String?>,
	private val attempt: MutableIntState,
) : () -> Unit {
	override fun invoke() {
		// Set before the launch so the row shows progress and no old error even before the
		// coroutine starts.
		working.value = device.id
		removeFailed.value = false
		scope.launch {
			removeDevice(devices, token, device, removeFailed, working, confirm, attempt)
		}
	}
}
