/*
 * The Account tab's home page (AccountPage.HOME): the account summary, the allowance cards, one
 * row per account page and the sign-out button. Every row only reports a tap; AccountFlow turns
 * each callback into a page change. Pull-to-refresh reloads the account.
 */
package net.veldevel.android

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.veldevel.android.account.AccountSession
import net.veldevel.android.subscription.TurquoiseAddon

/**
 * Builds the home list from session.user and the loading flag; it keeps no state of its own, and
 * each row or button calls its callback unchanged. While loading is true a progress bar is added
 * near the top and the plans section is disabled, but the other rows and the sign-out button stay
 * tappable.
 */
@Composable
fun AccountScreen(
    session: AccountSession,
    loading: Boolean,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onPlans: () -> Unit,
    onWallet: () -> Unit,
    onRedeem: () -> Unit,
    onUsage: () -> Unit,
    onInfo: () -> Unit,
    onDevices: () -> Unit,
    onServers: () -> Unit,
    turquoise: TurquoiseAddon?,
    onTurquoise: () -> Unit,
) {
    val user = session.user
    // The first locale of the current configuration formats the plan end date, so the date follows
    // the device language.
    val locale = LocalConfiguration.current.locales[0]
    RefreshBox(onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Heading(R.string.account) }
            // Shown while an account operation runs; the page stays usable underneath.
            if (loading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            item {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { AccountSummary(user) }
                }
            }
            // The personal card opens the plans; an enterprise card opens the servers.
            item {
                // enabled = !loading stops the plan and enterprise cards from opening while an
                // account operation runs; turquoise may be null and is passed on as is.
                PlansSection(
                    session,
                    onPersonal = onPlans,
                    onEnterprise = onServers,
                    enabled = !loading,
                    turquoise = turquoise,
                    onTurquoise = onTurquoise,
                )
            }
            item {
                // expiresAt is in seconds; 0 or less means no end date, so the line is left out.
                val ends = if (user.expiresAt > 0) {
                    // Multiplying by 1000 turns seconds into the milliseconds Date expects:
                    // expiresAt 90 becomes Date(90000). The label and the MEDIUM-style date are
                    // joined with one space.
                    stringResource(R.string.account_row_plan_ends) + " " +
                        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(user.expiresAt * 1000))
                } else null
                // A null ends leaves the plan row without a hint line.
                AccountRow(R.drawable.ic_row_plan, R.string.account_row_plan, ends, onPlans)
            }
            // The wallet hint is whatever sang makes of user.sang.
            item { AccountRow(R.drawable.ic_welcome_wallet, R.string.account_row_wallet, sang(user.sang), onWallet) }
            item {
                AccountRow(
                    R.drawable.ic_welcome_ticket, R.string.redeem_title,
                    stringResource(R.string.account_row_redeem_hint), onRedeem,
                )
            }
            item {
                AccountRow(
                    R.drawable.ic_row_usage, R.string.account_row_usage,
                    stringResource(R.string.account_row_usage_hint), onUsage,
                )
            }
            item {
                AccountRow(
                    R.drawable.ic_row_devices, R.string.account_row_devices,
                    stringResource(R.string.account_row_devices_hint), onDevices,
                )
            }
            item {
                AccountRow(
                    R.drawable.ic_row_user, R.string.account_row_info,
                    user.nickname.ifBlank { user.username }, onInfo,
                )
            }
            // onSignOut asks for confirmation first (AccountFlow's caller owns that dialog).
            item {
                // heightIn keeps the sign-out button at least 52 dp tall.
                OutlinedButton(
                    onClick = onSignOut,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) { Text(stringResource(R.string.sign_out)) }
            }
        }
    }
}

/** One tappable row: icon tile, title, optional hint line and a chevron. */
@Composable
private fun AccountRow(@DrawableRes icon: Int, @StringRes title: Int, hint: String?, onClick: () -> Unit) {
    // Each row is a card whose whole inner row takes the tap; the icon sits in a 44 dp rounded
    // tile filled with the primary colour at 16% alpha.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val accent = MaterialTheme.colorScheme.primary
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null; the title text beside it names the row.
                Icon(painterResource(icon), null, Modifier.size(24.dp), tint = accent)
            }
            // weight(1f) gives the text all the width left between the icon tile and the chevron.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (hint != null) {
                    Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The chevron is drawn last, at the row's end.
            NavigationChevron()
        }
    }
}
