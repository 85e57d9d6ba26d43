/*
 * Renames a device with the trimmed text, then calls onRenamed and close; on failure it passes
 * failureText's result to fail and clears working.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.DevicesRepository

internal suspend fun renameDevice(
	devices: DevicesRepository,
	token: String,
	onRenamed: () -> Unit,
	close: () -> Unit,
	fail: (Int) -> Unit,
	value: MutableState<String>,
	working: MutableState<Boolean>,
) {
	try {
		devices.rename(token, value.value.trim())
		onRenamed()
		close()
	} catch (e: CancellationException) {
		// Rethrown so cancelling the coroutine is not reported as a rename failure.
		throw e
	} catch (e: Exception) {
		fail(failureText(e))
		working.value = false
	}
}
