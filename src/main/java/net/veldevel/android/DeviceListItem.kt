/*
 * Renders one device row and wires its rename, confirm and remove actions to state holders shared
 * with the caller. Remove marks this row as working, clears the failure flag and calls the
 * repository in the given coroutine scope. Any exception other than cancellation sets the failure
 * flag. After that, the working and confirm markers are cleared and the attempt counter is
 * increased.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.veldevel.android.account.DeviceItem
import net.veldevel.android.account.DevicesRepository

/** One device row in the devices list. */
@Composable
fun DeviceListItem(
  scope: LazyItemScope,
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
  // A row is confirming or working only while the shared marker holds this item's id, so the list
  // shows each state on at most one row at a time.
  val isConfirming = confirm.value == item.id
  val isWorking = working.value == item.id
  val onRename = remember { { renaming.value = true } }
  val onConfirm = remember(item) { { confirm.value = item.id } }
  val onRemove = remember<() -> Unit>(item, coroutineScope, devices, token) {
    {
      working.value = item.id
      removeFailed.value = false
      coroutineScope.launch {
        try {
          devices.remove(token, item.id)
        } catch (e: CancellationException) {
          // Cancellation is rethrown, so when the scope is cancelled the cleanup below is skipped.
          throw e
        } catch (e: Exception) {
          removeFailed.value = true
        }
        working.value = null
        confirm.value = null
        attempt.intValue = attempt.intValue + 1
      }
    }
  }
  DeviceRow(
    item, isConfirming, isWorking,
    onRename, onConfirm, onRemove,
  )
}
