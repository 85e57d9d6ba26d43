/*
 * Click handler that sets the renaming flag to true when invoked.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState

internal class DeviceRenameStart(
	private val renaming: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		renaming.value = true
	}
}
