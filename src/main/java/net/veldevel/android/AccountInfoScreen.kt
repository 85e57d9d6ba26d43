/*
 * The account info page (AccountPage.INFO): what the account holds (name, username, email, plan,
 * traffic, devices, renewal) and the profile changes, each in an EditSheet: nickname, email,
 * password and deleting the account. The sheets call ProfileRepository through the
 * change*AndReport / deleteAccountAndReport helpers; a change reloads the account through
 * onRefresh, and a deleted account leaves through onDeleted.
 */
package net.veldevel.android

import android.text.format.Formatter
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.ProfileRepository

/** The profile change whose sheet is open. */
private enum class InfoSheet { NICKNAME, EMAIL, PASSWORD, DELETE }

/**
 * Draws the info card and the action rows inside RefreshBox, then draws at most one EditSheet
 * below them, chosen by sheet. Each sheet keeps its field text and a working flag in remember
 * state and enables its save button from that text. On save it sets working and launches the
 * matching AndReport helper in a scope tied to the sheet, handing it profile, the token and the
 * sheet's close and fail callbacks.
 */
@Composable
fun AccountInfoScreen(
    session: AccountSession,
    profile: ProfileRepository,
    onRefresh: () -> Unit,
    onDeleted: () -> Unit,
    onPlans: () -> Unit,
    onServers: () -> Unit,
    onBack: () -> Unit,
) {
    val user = session.user
    val context = LocalContext.current
    // rememberSaveable keeps the open sheet across activity recreation; null means no sheet is
    // open.
    var sheet by rememberSaveable { mutableStateOf<InfoSheet?>(null) }
    RefreshBox(onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ScreenHeader(R.string.account_row_info, onBack) }
            item {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A blank nickname, such as "  ", falls back to the username.
                        InfoLine(R.string.account_info_name, user.nickname.ifBlank { user.username })
                        InfoLine(R.string.username, user.username)
                        // A blank email shows the email_not_set text instead of an empty value.
                        InfoLine(R.string.email_row, user.email.ifBlank { stringResource(R.string.email_not_set) })
                        // used and quota are byte counts; Formatter.formatFileSize turns each into
                        // a readable size for the context's locale, and both fill the quota_usage
                        // template.
                        InfoLine(
                            R.string.account_info_traffic,
                            stringResource(
                                R.string.quota_usage,
                                Formatter.formatFileSize(context, user.used),
                                Formatter.formatFileSize(context, user.quota),
                            ),
                        )
                        InfoLine(R.string.account_info_seats, seatsText(user.seats))
                        // Picks auto_renew_on or auto_renew_off from user.autoRenew; this line
                        // only shows the flag.
                        InfoLine(
                            R.string.account_info_renewal,
                            stringResource(if (user.autoRenew) R.string.auto_renew_on else R.string.auto_renew_off),
                        )
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onPlans) { Text(stringResource(R.string.manage_subscription)) }
                    // Enterprise members reach their organisation's servers from here.
                    if (user.memberships.isNotEmpty()) {
                        TextButton(onClick = onServers) { Text(stringResource(R.string.manage_servers)) }
                    }
                }
            }
            // ifBlank { null } turns a blank nickname into no hint, so ActionRow drops the second
            // line instead of showing an empty one.
            item { ActionRow(R.string.profile_edit, user.nickname.ifBlank { null }) { sheet = InfoSheet.NICKNAME } }
            item { ActionRow(R.string.email_row, user.email.ifBlank { null }) { sheet = InfoSheet.EMAIL } }
            // The password row never has a hint.
            item { ActionRow(R.string.password_row, null) { sheet = InfoSheet.PASSWORD } }
            item {
                // danger = true draws the title in the error colour; the hint is the fixed
                // delete_account_hint text.
                ActionRow(R.string.delete_account, stringResource(R.string.delete_account_hint), danger = true) {
                    sheet = InfoSheet.DELETE
                }
            }
        }
    }

    // token is read on each composition and captured by the save lambdas below.
    val token = session.token
    // dismiss is the onDismiss of every sheet; clearing sheet removes the EditSheet from
    // composition, which also drops its remembered fields and cancels its scope.
    val dismiss = { sheet = null }
    // Only the branch for the current sheet value composes, so at most one EditSheet exists at a
    // time.
    when (sheet) {
        InfoSheet.NICKNAME -> EditSheet(R.string.profile_edit, R.string.profile_nickname_hint, Icons.Default.Person, dismiss) { close, fail ->
            val value = remember { mutableStateOf(user.nickname) }
            val working = remember { mutableStateOf(false) }
            // This scope belongs to the sheet's content, so closing the sheet cancels the
            // coroutine of a request still running.
            val scope = rememberCoroutineScope()
            OutlinedTextField(
                value = value.value,
                onValueChange = { value.value = it },
                label = { Text(stringResource(R.string.profile_nickname)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            SheetButtons(
                working.value,
                value.value.isNotBlank() && value.value.trim() != user.nickname,
                {
                    // Set before the launch so SheetButtons disables both buttons while the
                    // request is in flight; the helper gets the same working state.
                    working.value = true
                    scope.launch {
                        // The first lambda refreshes the account and shows the saved toast; it
                        // goes to the helper together with close, fail, the typed value and
                        // working.
                        changeNicknameAndReport(profile, token, {
                            onRefresh()
                            Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                        }, close, fail, value, working)
                    }
                },
                close,
                R.string.profile_save,
            )
        }
        InfoSheet.EMAIL -> EditSheet(R.string.email_row, R.string.email_recovery_hint, Icons.Default.Email, dismiss) { close, fail ->
            val email = remember { mutableStateOf(user.email) }
            val password = remember { mutableStateOf("") }
            val working = remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.take(254) },
                label = { Text(stringResource(R.string.email_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The current password is asked for with the new email; it starts empty and is masked
            // by SecretField.
            SecretField(password, R.string.password_current)
            SheetButtons(
                working.value,
                email.value.isNotBlank() && email.value.trim() != user.email && password.value.isNotEmpty(),
                {
                    working.value = true
                    scope.launch {
                        // The same success lambda as the nickname sheet; the helper also receives
                        // the password and email states, in that order.
                        changeEmailAndReport(profile, token, {
                            onRefresh()
                            Toast.makeText(context, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                        }, close, fail, password, email, working)
                    }
                },
                close,
            )
        }
        InfoSheet.PASSWORD -> EditSheet(R.string.password_change_title, R.string.password_change_hint, Icons.Default.Lock, dismiss) { close, fail ->
            val current = remember { mutableStateOf("") }
            val fresh = remember { mutableStateOf("") }
            val confirm = remember { mutableStateOf("") }
            val working = remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            SecretField(current, R.string.password_current)
            SecretField(fresh, R.string.password_new)
            SecretField(confirm, R.string.password_confirm)
            SheetButtons(
                working.value,
                current.value.isNotEmpty() && fresh.value.isNotEmpty(),
                {
                    // The same rules as sign-up and reset: at least 12 characters, typed twice.
                    when {
                        // The length rule runs first: an 11-character new password that also
                        // differs from the confirmation shows only the length message, and working
                        // stays false, so the sheet remains editable.
                        fresh.value.length < 12 -> fail(R.string.sign_up_password_hint)
                        fresh.value != confirm.value -> fail(R.string.password_mismatch)
                        else -> {
                            // Only after both checks pass is working set and the request launched.
                            working.value = true
                            scope.launch {
                                // This success lambda shows password_changed and closes the sheet
                                // itself, without calling onRefresh; close is not passed
                                // separately.
                                changePasswordAndReport(profile, token, {
                                    Toast.makeText(context, R.string.password_changed, Toast.LENGTH_SHORT).show()
                                    close()
                                }, fail, current, fresh, working)
                            }
                        }
                    }
                },
                close,
            )
        }
        InfoSheet.DELETE -> EditSheet(R.string.delete_account, R.string.delete_account_warning, Icons.Default.Delete, dismiss) { close, fail ->
            val password = remember { mutableStateOf("") }
            val working = remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            // Deleting needs only the password, labelled with the plain password string.
            SecretField(password, R.string.password)
            SheetButtons(
                working.value,
                password.value.isNotEmpty(),
                {
                    working.value = true
                    // onDeleted takes the place of a success lambda, and close is not handed to
                    // this helper.
                    scope.launch { deleteAccountAndReport(profile, token, onDeleted, fail, password, working) }
                },
                close,
                R.string.delete,
            )
        }
        // No sheet open: nothing is drawn over the list.
        null -> Unit
    }
}

@Composable
private fun InfoLine(@StringRes label: Int, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ActionRow(@StringRes title: Int, hint: String?, danger: Boolean = false, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                if (hint != null) {
                    Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            NavigationChevron()
        }
    }
}

@Composable
private fun SecretField(value: MutableState<String>, @StringRes label: Int) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(stringResource(label)) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
