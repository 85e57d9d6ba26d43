package net.veldevel.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.subscription.TurquoiseAddon
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.SangVpnService

/** Gigabyte amounts offered for purchase, filtered by the addon's bounds. */
private val GIGABYTE_CHOICES = listOf(1, 2, 5, 10, 20, 50, 100)

/**
 * Screen for buying Turquoise volume with sang and for switching the
 * connection method to Turquoise.
 */
@Composable
fun TurquoiseScreen(
    session: AccountSession,
    addon: TurquoiseAddon?,
    busy: Boolean,
    connectionActive: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onBuy: (gigabytes: Int) -> Unit,
    onAddSang: () -> Unit,
) {
    val user: AccountUser = session.user
    val context = LocalContext.current
    // Read from the stored method only when this screen first composes; afterwards only the button
    // below changes it, so a change made elsewhere shows after the screen is recreated.
    val chosen = remember { mutableStateOf(ConnectionMethod.current(context) == ConnectionMethod.TURQUOISE) }
    RefreshBox(
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ScreenHeader(R.string.turquoise_page_title, onBack) }
            item {
                TurquoiseAllowance(user, true, {})
            }
            // A null addon means its data has not arrived yet. Until then only a spinner shows,
            // with neither the buy card nor the switch card.
            if (addon == null) {
                item {
                    CircularProgressIndicator(Modifier.padding(8.dp))
                }
            } else {
                // Buying and switching are gated separately. Enabled only controls the purchase
                // card, and usable only controls the card below, so either can appear without the
                // other.
                if (addon.enabled) {
                    item {
                        BuyCard(
                            balance = user.sang,
                            addon = addon,
                            busy = busy,
                            onBuy = onBuy,
                            onAddSang = onAddSang,
                        )
                    }
                }
                if (addon.usable) {
                    item {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.turquoise_use_hint),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Disabled once Turquoise is the chosen method, so repeated taps
                                // do not store it again or restart the connection.
                                Button(
                                    onClick = {
                                        ConnectionMethod.set(context, ConnectionMethod.TURQUOISE)
                                        chosen.value = true
                                        // Reconnect right away if a connection is running.
                                        if (connectionActive) {
                                            SangVpnService.start(context, true)
                                        }
                                    },
                                    enabled = !chosen.value,
                                ) {
                                    Text(
                                        stringResource(
                                            if (chosen.value) R.string.turquoise_chosen
                                            else R.string.turquoise_use,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            item { QuestionsLink() }
        }
    }
}

/** The purchase controls themselves -- sang balance, price, amount, total, and buy/top-up. */
@Composable
private fun BuyCard(
    balance: Long,
    addon: TurquoiseAddon,
    busy: Boolean,
    onBuy: (Int) -> Unit,
    onAddSang: () -> Unit,
) {
    // Both bounds are inclusive. For example, with gbMin 3 and gbMax 30 the choices are 5, 10 and
    // 20.
    val choices = GIGABYTE_CHOICES.filter { it <= addon.gbMax && it >= addon.gbMin }
    // If no preset amount fits the bounds, the whole card is left out, including price and
    // balance, not just the amount picker.
    if (choices.isEmpty()) return
    // Keyed on the filtered list, so the selection survives recompositions while the bounds stay
    // the same. It resets to the smallest allowed amount when they change.
    val gigabytes = remember(choices) { mutableStateOf(choices.first()) }
    val menuOpen = remember { mutableStateOf(false) }
    // Widened to Long before multiplying so the total cannot overflow Int. For example, 250 sang
    // per GB times 20 GB gives 5000.
    val price = addon.sangPerGb.toLong() * gigabytes.value
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.turquoise_buy_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.turquoise_price_row), Modifier.weight(1f))
                Text(
                    stringResource(R.string.turquoise_price_value, addon.sangPerGb),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.turquoise_balance_row), Modifier.weight(1f))
                Text(
                    stringResource(
                        R.string.sang_balance,
                        NumberFormat.getIntegerInstance().format(balance),
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Without a plan only the price and balance rows appear. The amount picker, total and
            // buy controls need a subscription.
            if (!addon.subscribed) {
                Text(
                    text = stringResource(R.string.turquoise_needs_plan),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.turquoise_amount), Modifier.weight(1f))
                    Box {
                        OutlinedButton(onClick = { menuOpen.value = true }) {
                            Text("${gigabytes.value} GB")
                        }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            choices.forEach { gb ->
                                DropdownMenuItem(
                                    text = { Text("$gb GB") },
                                    onClick = {
                                        menuOpen.value = false
                                        gigabytes.value = gb
                                    },
                                )
                            }
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.turquoise_total, price),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A balance exactly equal to the total is enough to buy.
                if (balance >= price) {
                    // While a request is in progress the buy button is disabled, but the top-up
                    // button below is not.
                    Button(
                        onClick = { onBuy(gigabytes.value) },
                        enabled = !busy,
                    ) { Text(stringResource(R.string.turquoise_buy)) }
                } else {
                    // Not enough sang for this amount: offer a top-up instead.
                    Text(
                        text = stringResource(R.string.turquoise_not_enough),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(onClick = onAddSang) {
                        Text(stringResource(R.string.turquoise_add_sang))
                    }
                }
            }
        }
    }
}

/** "How it works": a link that unfolds the steps for using Turquoise. */
@Composable
private fun QuestionsLink() {
    val open = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { open.value = !open.value }) {
            Text(stringResource(R.string.turquoise_how_title))
        }
        if (open.value) {
            listOf(
                R.string.turquoise_how_1,
                R.string.turquoise_how_2,
                R.string.turquoise_how_3,
                R.string.turquoise_how_4,
            ).forEachIndexed { index, step ->
                Text(
                    "${index + 1}. ${stringResource(step)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
