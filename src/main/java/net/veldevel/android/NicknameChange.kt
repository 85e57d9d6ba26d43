/*
 * Saves a new nickname, then runs onChanged before close; on any other error fail gets the message
 * resource and working is cleared.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.veldevel.android.account.ProfileRepository

internal suspend fun changeNicknameAndReport(
    profile: ProfileRepository, token: String,
    onChanged: () -> Unit, close: () -> Unit, fail: (Int) -> Unit,
    value: MutableState<String>, working: MutableState<Boolean>,
) {
    try {
        // Surrounding spaces are dropped, so " sky " is sent as "sky".
        profile.setNickname(token, value.value.trim())
        onChanged()
        close()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        fail(failureText(error))
        working.value = false
    }
}
