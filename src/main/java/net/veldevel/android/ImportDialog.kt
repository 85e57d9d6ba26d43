/*
 * Shows a Material 3 dialog where the user types a key or link, masked like a password, then
 * confirms or cancels. The typed text lives only in this composable's remembered state. The caller
 * receives it through onImport when the confirm button is pressed. onDismiss runs for both the
 * cancel button and an outside dismiss request. The dialog never hides itself, so removing it from
 * composition is up to the caller in those callbacks.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun ImportDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    // The state is remembered only while the dialog is composed, so reopening it after it leaves
    // composition starts from an empty field.
    var keyOrLink by remember { mutableStateOf("") }

    // Confirm stays disabled for blank input, so text such as "   " cannot be imported. Any other
    // value is passed exactly as typed, without trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onImport(keyOrLink) },
                enabled = keyOrLink.isNotBlank(),
            ) {
                Text(text = stringResource(R.string.import_))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.import_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.import_body))
                // The field stays left-to-right regardless of the locale's direction.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Password masking and a password keyboard keep the secret off screen.
                    // maxLines of 4 lets long values grow to four lines before scrolling.
                    OutlinedTextField(
                        value = keyOrLink,
                        onValueChange = { keyOrLink = it },
                        label = { Text(stringResource(R.string.import_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        maxLines = 4,
                    )
                }
            }
        },
    )
}

/**
 * Renders the dialog inside SangTheme with no-op callbacks.
 */
@Preview
@Composable
private fun ImportPreview() {
    SangTheme {
        ImportDialog(
            onDismiss = {},
            onImport = {},
        )
    }
}
