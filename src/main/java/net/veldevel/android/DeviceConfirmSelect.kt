/*
 * Click handler that stores this device's id in confirm, marking it as the one awaiting removal
 * confirmation.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import net.veldevel.android.account.DeviceItem

internal class DeviceConfirmSelect(
	private val device: DeviceItem,
	private val confirm: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		confirm.value = device.id
	}
}
