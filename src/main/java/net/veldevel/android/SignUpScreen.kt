/*
 * Renders a sign-up form for a username, a password, its confirmation and an optional email, and
 * checks them locally before passing the trimmed username, the password and the trimmed email to
 * onSignUp. All field values and the current error live in remembered Compose state inside
 * SignUpScreen. Every field's change handler clears the shared error. The nested submit function
 * runs from both the submit button and the email field's onSubmit. The busy flag disables both
 * buttons and changes the submit label while a request is in flight.
 */
package net.veldevel.android

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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

@Composable
fun SignUpScreen(
    busy: Boolean,
    onSignUp: (String, String, String) -> Unit,
    onSignIn: () -> Unit,
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Holds the string resource id of the failing rule, or null. The same id picks which field is
    // flagged, so a rule's message id must match that field's error comparison.
    var error by remember { mutableStateOf<Int?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val passwordFocus = remember { FocusRequester() }
    val confirmationFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    fun submit() {
        // Repeats the button's enabled condition, because the email field's onSubmit can call this
        // without going through the button. Username uses isBlank while the passwords use isEmpty,
        // so a password made only of spaces gets past this guard.
        if (busy || username.isBlank() || password.isEmpty() || confirmation.isEmpty()) return
        val normalized = username.trim()
        val trimmedEmail = email.trim()
        // Rules are checked in order and only the first failure is shown. For example, username
        // "ab" with mismatched passwords reports only the username hint.
        error = when {
            // The whole trimmed name must be 3 to 64 letters, digits, underscores, dots or
            // hyphens, so " alice " passes and is sent as "alice".
            !normalized.matches(Regex("[A-Za-z0-9_.-]{3,64}")) -> R.string.sign_up_username_hint
            // The length counts UTF-16 chars: 11 fails, 12 and 256 pass.
            password.length !in 12..256 -> R.string.sign_up_password_hint
            password != confirmation -> R.string.password_mismatch
            // A blank email skips both checks and is sent as an empty string.
            trimmedEmail.isNotBlank() &&
                (trimmedEmail.length > 254 || !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) -> R.string.sign_up_email_invalid
            else -> null
        }
        if (error == null) {
            focusManager.clearFocus()
            keyboard?.hide()
            // The value is copied first so the callback still receives it after both password
            // fields are wiped. Clearing them also disables the button until they are typed again.
            val submittedPassword = password
            password = ""
            confirmation = ""
            onSignUp(normalized, submittedPassword, trimmedEmail)
        }
    }
    AuthLayout(R.string.create_account, R.string.auth_signup_hint) {
        Card(shape = RoundedCornerShape(24.dp)) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Editing any field clears the error, which hides the message and the field's
                // error flag right away.
                CredentialField(username, {
                    username = it
                    error = null
                }, R.string.username, busy, "auth-username",
                    error = error == R.string.sign_up_username_hint, hint = R.string.sign_up_username_hint,
                    nextFocus = passwordFocus)
                CredentialField(password, {
                    password = it
                    error = null
                }, R.string.password, busy, "auth-password", true,
                    error = error == R.string.sign_up_password_hint, hint = R.string.sign_up_password_hint,
                    fieldFocus = passwordFocus, nextFocus = confirmationFocus)
                CredentialField(confirmation, {
                    confirmation = it
                    error = null
                }, R.string.confirm_password, busy, "auth-confirmation", true,
                    error = error == R.string.password_mismatch, fieldFocus = confirmationFocus, nextFocus = emailFocus)
                CredentialField(email, {
                    email = it
                    error = null
                }, R.string.email_optional, busy, "auth-email", email = true,
                    error = error == R.string.sign_up_email_invalid, hint = R.string.email_recovery_hint,
                    last = true, onSubmit = ::submit, fieldFocus = emailFocus)
                // Shows whichever rule failed, including the email and mismatch messages.
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                Text(
                    stringResource(R.string.consent_text),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = ::submit,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                    enabled = !busy && username.isNotBlank() && password.isNotEmpty() && confirmation.isNotEmpty(),
                ) {
                    // While busy, the label changes to the creating-account text.
                    Text(stringResource(if (busy) R.string.creating_account else R.string.sign_up_submit))
                }
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
        // Disabled while busy, so the user cannot leave the screen in the middle of a sign-up.
        TextButton(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy,
        ) {
            Text(stringResource(R.string.sign_up_sign_in_button))
        }
    }
}

@Preview
@Composable
private fun SignUpPreview() {
    SangTheme {
        // Uses no-op callbacks, so submitting in the preview does nothing.
        SignUpScreen(false, { _, _, _ -> }, {})
    }
}

@Preview
@Composable
private fun CreatingAccountPreview() {
    SangTheme {
        // Busy preview, showing the disabled buttons, the changed label and the progress bar.
        SignUpScreen(true, { _, _, _ -> }, {})
    }
}
