/*
 * Renders the screen for redeeming a code and keeps its typed code in one formatted text state.
 * Every edit to the field passes through formatCodeValue, so the state only ever holds
 * dash-grouped text in the allowed alphabet, with the caret kept in place. The IME Done key and
 * the button share one submit guard, which hands the text to onRedeem only when all 16 characters
 * are present and nothing is busy. The caller owns busy and redeemed. Once redeemed turns
 * non-null, a confirmation card appears and the entered code is cleared.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.android.subscription.Redemption

/** The redeem-a-code screen: a code input that auto-inserts dashes —
 *  four visual groups of four in an unambiguous alphabet (no 0, 1, I
 *  or O) — and a confirmation card for the reward once it lands. */
private const val CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

/** Uppercase, drop everything outside the alphabet, cap at the 16 code
 *  characters, and group in fours. Idempotent: reformatting an already
 *  formatted code yields the same string. */
internal fun formatCode(raw: String): String =
    raw.uppercase()
        .filter { it in CODE_ALPHABET }
        .take(16)
        .chunked(4)
        .joinToString("-")

/**
 * Counts every non-dash character and checks the alphabet nowhere else, so it relies on text
 * already passed through formatCode. For example, "ABCD-EFGH-JKLM-NPQR" has 19 characters minus 3
 * dashes, giving 16 and true.
 */
fun isCompleteCode(code: String) = code.count { it != '-' } == 16

/** Formats the text and places the caret after the same code characters it followed before. */
private fun formatCodeValue(input: TextFieldValue): TextFieldValue {
    // Formatting the text before the caret gives a prefix of the fully formatted text, so its
    // length is where the caret belongs. For example, typing "e" after "ABCD" gives "ABCDe" with
    // the caret at 5; the prefix formats to "ABCD-E", so the caret lands at 6.
    val caret = formatCode(input.text.take(input.selection.end)).length
    // Uses only selection.end, so a selected range collapses to a single caret at its end.
    return TextFieldValue(formatCode(input.text), TextRange(caret))
}

@Composable
fun RedeemScreen(
    redeemed: Redemption?,
    busy: Boolean,
    onBack: () -> Unit,
    onRedeem: (String) -> Unit,
    onDone: () -> Unit,
) {
    // TextFieldValue.Saver keeps both the text and the caret across configuration changes.
    val code = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // A successful exchange clears the entered code.
    LaunchedEffect(redeemed) { if (redeemed != null) code.value = TextFieldValue("") }

    // Shared by the IME Done action and the button. The guard is repeated here because the
    // keyboard action is not disabled along with the button.
    val submit = {
        if (isCompleteCode(code.value.text) && !busy) onRedeem(code.value.text)
    }

    // imePadding keeps the field and button above the soft keyboard.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ScreenHeader(R.string.redeem_title, onBack) }

        // The success card sits above the input card, which stays visible and starts empty again
        // for another code.
        if (redeemed != null) {
            item { RedeemedCard(redeemed, onDone) }
        }

        item {
            Card {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.redeem_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Because onValueChange always reformats, pasted text with spaces, lowercase
                    // letters or excluded characters is cleaned up at once. The field is also
                    // disabled while a request is busy, so the code cannot change mid-request.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = formatCodeValue(it) },
                        modifier = Modifier.fillMaxWidth().testTag("redeem-code"),
                        enabled = !busy,
                        textStyle = TextStyle(
                            // A mono so the dashes and characters line up;
                            // force LTR so the digits don't flip into RTL.
                            fontFamily = FontFamily.Monospace,
                            textDirection = TextDirection.Ltr,
                        ),
                        label = { Text(stringResource(R.string.redeem_code_label)) },
                        placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true,
                    )

                    // The enabled condition mirrors the submit guard, so the button greys out for
                    // incomplete codes and during a request.
                    Button(
                        onClick = submit,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = isCompleteCode(code.value.text) && !busy,
                    ) {
                        Text(stringResource(R.string.redeem_button))
                    }

                    // Shown only while busy. It has no progress value, so it runs as an
                    // indeterminate bar.
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

                    Text(
                        stringResource(R.string.redeem_where),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun RedeemedCard(result: Redemption, onDone: () -> Unit) {
    // The primaryContainer background and onPrimaryContainer text set the success state apart from
    // the input card.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The content description is null because the title text already announces success.
            Icon(
                Icons.Default.CheckCircle, null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    stringResource(R.string.redeem_success),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                )
                // isPlan picks the message. planName and months feed only the plan string, and
                // sang feeds only the other one.
                val line = if (result.isPlan) {
                    stringResource(
                        R.string.redeem_got_plan,
                        result.planName,
                        months(result.months),
                    )
                } else {
                    stringResource(R.string.redeem_got_sang, sang(result.sang))
                }
                Text(line, color = MaterialTheme.colorScheme.onPrimaryContainer)
                // Zero content padding lines the button text up with the lines above it.
                TextButton(onClick = onDone, contentPadding = PaddingValues(0.dp)) {
                    Text(stringResource(R.string.redeem_done))
                }
            }
        }
    }
}

/**
 * Previews the initial state, with no redemption and nothing busy, so only the header and input
 * card render.
 */
@Preview(showBackground = true)
@Composable
private fun RedeemPreview() {
    SangTheme {
        RedeemScreen(
            redeemed = null,
            busy = false,
            onBack = {},
            onRedeem = {},
            onDone = {},
        )
    }
}
