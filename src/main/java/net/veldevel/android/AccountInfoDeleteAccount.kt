/*
 * Deletes the account using the token and entered password, then calls onDeleted; failures pass a
 * message resource to fail and clear working.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.ProfileRepository

internal suspend fun deleteAccountAndReport(
    profile: ProfileRepository, token: String,
    onDeleted: () -> Unit, fail: (Int) -> Unit,
    password: MutableState<String>, working: MutableState<Boolean>,
) {
    try {
        profile.deleteAccount(token, password.value)
        onDeleted()
    } catch (error: CancellationException) {
        // Cancellation is rethrown, not shown as an error.
        throw error
    } catch (error: Exception) {
        fail(failureText(error))
        working.value = false
    }
}
