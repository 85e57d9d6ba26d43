/*
 * Composable building blocks for credential forms: a scrollable screen layout with a gradient
 * header card, and a labelled single-line text field. AuthLayout stacks the header above
 * caller-supplied content, and CredentialField instances go inside that content. Fields can be
 * chained for keyboard navigation by passing FocusRequester pairs. The busy flag disables input
 * and suppresses submission while work is in progress.
 */
package net.veldevel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * title and hint are string resource ids. imePadding comes before verticalScroll, so the
 * scrollable area shrinks above the soft keyboard and lower fields can still be scrolled into
 * view; the trailing padding sits inside the scrolled content.
 */
@Composable
fun AuthLayout(title: Int, hint: Int, content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
    // The background is drawn with the rounded shape before padding is applied, so the gradient
    // covers the padded area and the text sits 24dp inside the card's edge.
    Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xFF203B64), panel)), RoundedCornerShape(28.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null description marks the icon as decorative, and an Unspecified tint keeps the
        // drawable's own colors.
        Icon(painterResource(R.drawable.ic_stone), null, Modifier.size(58.dp), Color.Unspecified)
        Text(stringResource(title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(hint), color = muted, style = MaterialTheme.typography.bodyMedium)
    }
    // Caller content follows the header card, separated by the outer 20dp spacing.
    content()
}

/**
 * keyboardType is chosen in order: secret wins over email, so secret=true with email=true gives
 * Password. last selects Done over Next. busy disables both the field and the visibility toggle.
 */
@Composable
fun CredentialField(value: String, onValue: (String) -> Unit, label: Int, busy: Boolean, tag: String, secret: Boolean = false, email: Boolean = false, error: Boolean = false, hint: Int? = null, last: Boolean = false, onSubmit: () -> Unit = {}, fieldFocus: FocusRequester? = null, nextFocus: FocusRequester? = null) {
    // Each field has its own visibility state, which starts hidden and only matters when secret is
    // true.
    var visible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelLarge, color = muted)
        // Only the field is forced left-to-right, together with the Ltr textDirection, so entered
        // text keeps its order in right-to-left locales while the label and hint follow the
        // ambient direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // focusRequester is attached only when fieldFocus is given. Next moves to nextFocus
            // when one is supplied, otherwise to the next focusable item. Done calls onSubmit only
            // when busy is false.
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                modifier = Modifier.fillMaxWidth().testTag(tag).let { if (fieldFocus == null) it else it.focusRequester(fieldFocus) },
                enabled = !busy,
                singleLine = true,
                isError = error,
                visualTransformation = if (secret && !visible) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (secret) KeyboardType.Password else if (email) KeyboardType.Email else KeyboardType.Ascii,
                    autoCorrectEnabled = false,
                    imeAction = if (last) ImeAction.Done else ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { if (nextFocus == null) focusManager.moveFocus(FocusDirection.Next) else nextFocus.requestFocus() },
                    onDone = { if (!busy) onSubmit() },
                ),
                textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
                readOnly = false,
                trailingIcon = if (secret) ({ TextButton(enabled = !busy, onClick = { visible = !visible }) { Text(stringResource(if (visible) R.string.hide_password else R.string.show_password)) } }) else null,
                shape = RoundedCornerShape(16.dp),
            )
        }
        // The optional hint shows below the field in the muted color.
        if (hint != null) Text(stringResource(hint), style = MaterialTheme.typography.bodySmall, color = muted)
    }
}
