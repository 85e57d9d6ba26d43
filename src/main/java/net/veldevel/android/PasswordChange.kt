/*
 * Changes the password, checked against the current one, then closes; errors other than
 * cancellation go to fail as a message resource.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.ProfileRepository

internal suspend fun changePasswordAndReport(
    profile: ProfileRepository, token: String,
    close: () -> Unit, fail: (Int) -> Unit,
    current: MutableState<String>, fresh: MutableState<String>, working: MutableState<Boolean>,
) {
    try {
        // Both passwords are sent as typed, without trimming.
        profile.changePassword(token, current.value, fresh.value)
        close()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        fail(failureText(error))
        working.value = false
    }
}
