/*
 * Renders one device row of a lazy list from shared screen state. It decides whether this row is
 * confirming or working by comparing the shared ids with the device id. It also builds remembered
 * click handlers that write back into that state.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.veldevel.android.account.DeviceItem
import net.veldevel.android.account.DevicesRepository

@Composable
private fun LazyItemScope.DevicesItemContent(
	index: Int,
	items: List<DeviceItem>,
	coroutineScope: CoroutineScope,
	devices: DevicesRepository,
	token: String,
	confirm: MutableState<String?>,
	working: MutableState<String?>,
	renaming: MutableState<Boolean>,
	removeFailed: MutableState<Boolean>,
	attempt: MutableIntState,
) {
	val item = items[index]
	// At most one device matches at a time, since confirm and working each hold a single id.
	val isConfirming = confirm.value == item.id
	val isWorking = working.value == item.id
	// Remembered with no keys, so the handler built on first composition is reused.
	val onRenameClick = remember { DeviceRenameStart(renaming) }
	val onRemoveClick = remember(item) { DeviceConfirmSelect(item, confirm) }
	// Rebuilt when the device, scope, repository or token changes; the state holders are not keys,
	// so the ones captured first are kept.
	val onConfirmRemove = remember(item, coroutineScope, devices, token) {
		DeviceRemoveClick(item, coroutineScope, working, removeFailed, devices, token, confirm, attempt)
	}
	DeviceRow(
		device = item,
		asking = isConfirming,
		working = isWorking,
		onRenameStart = onRenameClick,
		onAsk = onRemoveClick,
		onRemove = onConfirmRemove,
	)
}
