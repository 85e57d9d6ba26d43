/*
 * Sets a new email, confirmed by the password, then calls onChanged and close; other failures go
 * to fail as a message resource.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.ProfileRepository

internal suspend fun changeEmailAndReport(
    profile: ProfileRepository, token: String,
    onChanged: () -> Unit, close: () -> Unit, fail: (Int) -> Unit,
    password: MutableState<String>, email: MutableState<String>, working: MutableState<Boolean>,
) {
    try {
        // Only the email is trimmed; the password goes as entered.
        profile.setEmail(token, password.value, email.value.trim())
        onChanged()
        close()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        fail(failureText(error))
        working.value = false
    }
}
