/*
 * Draws the wallet screen: the balance card, a top-up form that turns a chosen payment method and
 * a typed amount into an invoice request, and short payment and credit histories. The caller owns
 * all shared data through AccountSession and ShopState, and every user action leaves through a
 * callback; the screen itself only keeps the picked chain and the typed amount text. The chosen
 * method, parsed amount, validity and estimates are derived again on each recomposition from that
 * local state plus the shop, so a refreshed method list or currency change shows up at once
 * without any reset step. While busy, the inputs that start actions are disabled.
 */
package net.veldevel.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.android.account.AccountSession
import net.veldevel.android.subscription.cryptoDecimals
import net.veldevel.android.subscription.expectedCryptoAmount
import net.veldevel.android.subscription.priceInCurrency
import net.veldevel.android.subscription.unitCurrencyPrice

/**
 * Stateless apart from the two saveable fields: shop data is never mutated here, and onCreate
 * receives a chain plus a whole sang count only when the form is valid.
 */
@Composable
fun WalletScreen(
    session: AccountSession,
    shop: ShopState,
    busy: Boolean,
    onBack: () -> Unit,
    onCreate: (chain: String, sang: Long) -> Unit,
    onOpenInvoice: (id: String) -> Unit,
    onRefresh: () -> Unit,
    onRedeem: () -> Unit = {},
    onDisplayCurrency: (code: String?) -> Unit = {},
    onPaymentsHistory: () -> Unit = {},
    onCreditHistory: () -> Unit = {},
) {
    val user = session.user
    // Null until the user picks a method; rememberSaveable keeps both this and the amount text
    // across configuration changes.
    var selectedChain by rememberSaveable { mutableStateOf<String?>(null) }
    var amountText by rememberSaveable { mutableStateOf("") }
    // Falls back to the first method when nothing matches. With methods btc and eth: null gives
    // btc, "eth" gives eth, and a saved "xmr" no longer offered also gives btc. With no methods at
    // all, chosen is null.
    val chosen = shop.methods.firstOrNull { it.chain == selectedChain } ?: shop.methods.firstOrNull()
    // An empty field parses to null, which keeps the range text neutral and hides both estimates.
    // The field only accepts up to seven digits, so the value stays at most 9,999,999 and cannot
    // overflow a Long.
    val amount = amountText.toLongOrNull()
    // Null when no display currency is set or it is not priced; the fiat line below only appears
    // when priceInCurrency gives a non-null result for it.
    val displayMeta = shop.currencies.firstOrNull { it.code == shop.displayCurrency && it.priced }
    // A positive amount inside the chosen method's allowed range.
    val amountValid = chosen != null && amount != null && amount > 0 &&
        (chosen.minSang == null || amount >= chosen.minSang) &&
        (chosen.maxSang == null || amount <= chosen.maxSang)

    // Gets the same onRefresh callback as the refresh button shown in the empty state.
    RefreshBox(onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        // imePadding lifts the list above the keyboard so the amount field and button stay
        // reachable; top padding is zero because the header item comes first.
        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ScreenHeader(title = R.string.wallet_title, onBack = onBack) }

            item {
                Card {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.wallet_balance),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The balance comes from the session's user, not from the shop state, so
                        // it changes only when the session does.
                        Text(
                            text = sang(user.sang),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // Zero content padding lines the button up with the texts above it; it is
                        // disabled while busy like the other actions.
                        TextButton(
                            onClick = onRedeem,
                            enabled = !busy,
                            contentPadding = PaddingValues(0.dp),
                        ) { redeemLabel() }
                    }
                }
            }

            // The loading item appears only for a first load with no methods yet; a refresh with
            // methods already loaded keeps the form on screen instead.
            if (shop.loading && shop.methods.isEmpty()) {
                item { loadingMethodsItem() }
            }
            // Empty methods while loading still emits this item, but it draws nothing, leaving the
            // loading item above as the only content.
            if (shop.methods.isEmpty()) {
                item {
                    if (!shop.loading) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                stringResource(R.string.no_methods),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            RefreshButton(onClick = onRefresh)
                        }
                    }
                }
            } else {
                item {
                    Card {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                stringResource(R.string.add_sang),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                            )
                            // Each option uses the chain as both its first and second value;
                            // picking one only changes the local selection, nothing is sent out.
                            CoinDropdown(
                                label = stringResource(R.string.pay_with),
                                coins = shop.methods.map {
                                    CoinOption(it.chain, it.chain, paymentMethodLabel(it.name, it.chain))
                                },
                                selected = chosen?.chain,
                                onSelected = { selectedChain = it },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            if (chosen != null) {
                                // Ltr keeps the price and ticker in left-to-right order even in
                                // right-to-left locales.
                                Ltr {
                                    // A null unit price becomes an empty string.
                                    // stripTrailingZeros and toPlainString turn 12.500 into "12.5"
                                    // and 1E+3 into "1000". substringBefore('_') turns
                                    // "USDT_TRC20" into "USDT" and leaves a chain without an
                                    // underscore whole.
                                    Text(
                                        stringResource(
                                            R.string.rate_line,
                                            unitCurrencyPrice(
                                                chosen.sangPerUnit,
                                                chosen.currencyPerSang,
                                            )?.stripTrailingZeros()?.toPlainString().orEmpty(),
                                            chosen.chain.substringBefore('_'),
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                NetworkNotice(chosen.chain)
                            }
                            // Shown only when at least one currency is priced, and it lists only
                            // priced ones; the choice goes to onDisplayCurrency, which is expected
                            // to update shop.displayCurrency.
                            if (shop.currencies.any { it.priced }) {
                                CurrencyPicker(
                                    currencies = shop.currencies.filter { it.priced },
                                    selected = shop.displayCurrency,
                                    onSelect = onDisplayCurrency,
                                )
                            }
                            // Typing "1,2a34" stores "1234", and pasting "12345678" stores
                            // "1234567". This keeps the text parseable as a non-negative Long,
                            // with no sign or separators.
                            OutlinedTextField(
                                value = amountText,
                                onValueChange = { amountText = it.filter(Char::isDigit).take(7) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                textStyle = TextStyle(
                                    textDirection = TextDirection.Ltr,
                                ),
                                label = { amountLabel() },
                                singleLine = true,
                                keyboardOptions =
                                    KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            // Preset amounts.
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A preset replaces the text outright and ignores the method's
                                // range; one outside it leaves the button disabled and turns the
                                // range line red.
                                for (preset in listOf(50L, 100L, 250L, 500L, 1000L)) {
                                    AssistChip(
                                        onClick = { amountText = preset.toString() },
                                        label = { Text(numbers().format(preset)) },
                                        enabled = !busy,
                                    )
                                }
                            }

                            // Range text and estimates need a chosen method, which exists whenever
                            // methods is non-empty because of the fallback above.
                            if (chosen != null) {
                                // The allowed range under the field.
                                val rangeText = when {
                                    // With min 100 and max 5000 this picks range_between; only one
                                    // bound picks range_min or range_max, and no bounds shows no
                                    // line.
                                    chosen.minSang != null && chosen.maxSang != null ->
                                        stringResource(
                                            R.string.range_between,
                                            numbers().format(chosen.minSang),
                                            numbers().format(chosen.maxSang),
                                        )
                                    chosen.minSang != null ->
                                        stringResource(R.string.range_min, numbers().format(chosen.minSang))
                                    chosen.maxSang != null ->
                                        stringResource(R.string.range_max, numbers().format(chosen.maxSang))
                                    else -> null
                                }
                                if (rangeText != null) {
                                    // Turns red only when something was typed and it is invalid,
                                    // so an empty field never shows as an error. For example, min
                                    // 100 with 50 typed goes red.
                                    Text(
                                        rangeText,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (amount != null && !amountValid) MaterialTheme.colorScheme.error
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // The crypto amount the invoice will ask for.
                                if (amount != null && amount > 0) {
                                    // The estimate needs only a positive amount, not a valid one,
                                    // so it is shown even for amounts outside the range.
                                    val decimals = cryptoDecimals(chosen.chain)
                                    val cryptoExact = expectedCryptoAmount(
                                        amount, chosen.sangPerUnit, decimals, chosen.currencyPerSang,
                                    )
                                    if (cryptoExact != null) {
                                        Ltr {
                                            Text(
                                                stringResource(
                                                    R.string.you_pay_about,
                                                    cryptoExact + " " + chosen.chain.substringBefore('_'),
                                                ),
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                    }
                                }
                                // The same amount in the chosen display currency.
                                if (amount != null && amount > 0) {
                                    // Uses the display currency's metadata, not the payment
                                    // method's rate, so it changes with the currency picker.
                                    val fiat = priceInCurrency(amount, displayMeta)
                                    if (fiat != null) {
                                        Ltr {
                                            Text(
                                                stringResource(R.string.topup_equivalent, fiat),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    }
                                }
                            }

                            // The button is enabled only when amountValid holds, and that already
                            // needs chosen and amount to be non-null. The check inside onClick
                            // lets both be passed as non-null values.
                            Button(
                                onClick = {
                                    if (chosen != null && amount != null) {
                                        onCreate(chosen.chain, amount)
                                    }
                                },
                                enabled = amountValid && !busy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            ) { sendLabel() }
                            // The progress bar sits under the button for as long as busy is true,
                            // alongside the disabled inputs.
                            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }

            // The two history sections: the newest three, each with its own full-history screen.
            item {
                // hasMore is true only above three invoices, matching the take(3) below, so the
                // more link appears only when rows are hidden.
                HistoryHeading(
                    R.string.payment_history,
                    hasMore = shop.invoices.size > 3,
                    onMore = onPaymentsHistory,
                )
            }
            // The heading stays even when the list is empty; only the rows are replaced by this
            // message.
            if (shop.invoices.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.no_invoices),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // sortedWith returns a new list, so shop.invoices keeps its own order. Keys use
            // invoice ids, which LazyColumn needs to be unique, so rows keep their identity when
            // newer invoices push older ones out.
            val recentInvoices = shop.invoices.sortedWith(invoiceNewestFirst()).take(3)
            items(recentInvoices.size, key = { recentInvoices[it].id }) { idx ->
                invoiceRow(recentInvoices, idx, onOpenInvoice)
            }

            item {
                HistoryHeading(
                    R.string.credit_history,
                    hasMore = shop.ledger.size > 3,
                    onMore = onCreditHistory,
                )
            }
            // The ledger section follows the same heading, empty-message and three-row pattern as
            // the invoices.
            if (shop.ledger.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.no_ledger),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            val recentLedger = shop.ledger.sortedWith(ledgerNewestFirst()).take(3)
            // These rows have no key, so they are matched by position, and the shop is passed so
            // each row can format its entry.
            items(recentLedger.size) { idx ->
                ledgerRow(recentLedger, shop, idx)
            }
        }
    }
}

/**
 * Previews the screen inside SangTheme using walletPreviewContent, without a real session.
 */
@Preview(showBackground = true)
@Composable
private fun WalletPreview() { SangTheme { walletPreviewContent() } }
