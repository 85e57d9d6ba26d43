/*
 * Runs a two-step password reset inside an EditSheet. The `step` value decides which step is
 * shown. Step 1 sends the trimmed username to ProfileRepository.forgotPassword. Step 2 collects a
 * recovery code and a new password entered twice, then calls resetPassword with the same username.
 * Errors go to EditSheet's `fail` callback, and a successful reset calls onDone and then close.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.veldevel.android.account.ProfileRepository

/** Two-step password reset: request a recovery code for the username,
 * then set a new password with that code. */
@Composable
fun ForgotPasswordSheet(
    profile: ProfileRepository,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // Starts at 1 and changes to 2 only after forgotPassword returns without throwing; nothing
    // here sets it back.
    var step by remember { mutableIntStateOf(1) }
    // Remembered outside the sheet content so the step 2 resetPassword call can reuse the username
    // typed in step 1.
    var who by remember { mutableStateOf("") }
    EditSheet(
        R.string.forgot_password,
        if (step == 1) R.string.recovery_hint else R.string.recovery_sent,
        Icons.Default.Lock,
        onDismiss,
    ) { close, fail ->
        var working by remember { mutableStateOf(false) }
        var code by remember { mutableStateOf("") }
        var fresh by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        if (step == 1) {
            // Input is cut to 254 characters, so a longer paste is silently shortened.
            OutlinedTextField(
                value = who,
                onValueChange = { who = it.take(254) },
                label = { Text(stringResource(R.string.username)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The action is enabled only when the username has a non-whitespace character, so an
            // entry like "   " keeps it disabled.
            SheetButtons(
                working,
                who.isNotBlank(),
                {
                    // Set before the coroutine starts and passed to SheetButtons while the request
                    // is in flight.
                    working = true
                    scope.launch {
                        try {
                            profile.forgotPassword(who.trim())
                            step = 2
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that a cancelled scope is not reported
                            // to the user through `fail`.
                            throw e
                        } catch (e: Exception) {
                            fail(failureText(e))
                        }
                        // Reached after both success and a handled failure, so `working` is
                        // cleared in either case.
                        working = false
                    }
                },
                close,
            )
        } else {
            // The recovery code is limited to 12 characters.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.take(12) },
                label = { Text(stringResource(R.string.recovery_code)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = fresh,
                onValueChange = { fresh = it },
                label = { Text(stringResource(R.string.new_password)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it },
                label = { Text(stringResource(R.string.confirm_password)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // This only checks for presence. Length and match rules run on click so that each can
            // show its own message.
            SheetButtons(
                working,
                code.isNotBlank() && fresh.isNotEmpty(),
                {
                    when {
                        // Length is checked before the match, so an 11-character password gets the
                        // hint even if the confirmation differs; neither failure makes a network
                        // call.
                        fresh.length < 12 -> fail(R.string.sign_up_password_hint)
                        fresh != confirm -> fail(R.string.password_mismatch)
                        else -> {
                            working = true
                            scope.launch {
                                try {
                                    // The username and code are trimmed, but the password is sent
                                    // exactly as typed, spaces included.
                                    profile.resetPassword(who.trim(), code.trim(), fresh)
                                    onDone()
                                    // onDone runs before the sheet closes.
                                    close()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    fail(failureText(e))
                                    // Cleared only on failure, because success closes the sheet
                                    // instead.
                                    working = false
                                }
                            }
                        }
                    }
                },
                close,
            )
        }
    }
}
