/*
 * Shows a sign-in form whose username and password live in local Compose state and leave it only
 * through the onSignIn callback. The keyboard action on the password field and the main button
 * both call one submit routine. That routine checks the inputs, drops focus and the keyboard,
 * clears the password, then hands over the trimmed username and the password. The caller's busy
 * flag disables every control and swaps the button label, so the caller must set it back to false
 * when sign-in ends.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * The forgot-password link appears only when onForgot is given. onSignUp defaults to a no-op, so
 * the create-account button still shows without a handler but does nothing.
 */
@Composable
fun SignInScreen(
    busy: Boolean,
    onSignIn: (username: String, password: String) -> Unit,
    onSignUp: () -> Unit = {},
    onForgot: (() -> Unit)? = null,
) {
    // Held with remember, so the text survives recomposition but not recreation of the
    // composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Attached to the password field; the username field moves focus to it.
    val passwordFocus = remember { FocusRequester() }

    fun submit() {
        // The keyboard path skips the button's enabled check, so the same rules are repeated here.
        // A username of "  " is rejected, but a password of "  " passes because it is only tested
        // for emptiness.
        if (busy || username.isBlank() || password.isEmpty()) return
        focusManager.clearFocus()
        keyboardController?.hide()
        // The password is copied and the field emptied before the callback, so after a failed
        // attempt the field is blank and the button stays disabled until it is retyped. The
        // username is trimmed, so " ana " is sent as "ana".
        val credentials = password
        password = ""
        onSignIn(username.trim(), credentials)
    }

    AuthLayout(title = R.string.sign_in, hint = R.string.auth_signin_hint) {
        Card(shape = RoundedCornerShape(24.dp)) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                CredentialField(
                    username,
                    { username = it },
                    R.string.username,
                    busy,
                    "auth-username",
                    nextFocus = passwordFocus,
                )
                CredentialField(
                    password,
                    { password = it },
                    R.string.password,
                    busy,
                    "auth-password",
                    secret = true,
                    last = true,
                    onSubmit = { submit() },
                    fieldFocus = passwordFocus,
                )
                Button(
                    onClick = { submit() },
                    enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp),
                ) {
                    Text(stringResource(if (busy) R.string.signing_in else R.string.sign_in))
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // The null check also makes onForgot usable as a plain onClick inside the branch.
        if (onForgot != null) {
            TextButton(
                onClick = onForgot,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.forgot_password)) }
        }
        OutlinedButton(
            onClick = onSignUp,
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) { Text(stringResource(R.string.create_account)) }
    }
}

/**
 * Both previews pass no-op callbacks and differ only in busy, showing the idle and in-progress
 * states.
 */
@Preview(showBackground = true)
@Composable
private fun SignInPreview() = SangTheme { SignInScreen(busy = false, onSignIn = { _, _ -> }) }

@Preview(showBackground = true)
@Composable
private fun SigningInPreview() = SangTheme { SignInScreen(busy = true, onSignIn = { _, _ -> }) }
