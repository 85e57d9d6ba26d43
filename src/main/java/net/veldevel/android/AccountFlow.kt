/*
 * Runs the account section as a small page stack inside one composable. A saveable page value
 * picks the screen that PageTransition shows, and each screen gets lambdas that either set that
 * value or call the model. Back navigation works from the current page plus two remembered origin
 * pages, one for invoice and one for redeem, so leaving either returns to the page that opened it.
 * Caller flags jump straight to devices, Turquoise or plans and are acknowledged through
 * callbacks. Each page change starts the model loads that page needs, and a shop notice appears as
 * a dialog over any page.
 */
package net.veldevel.android

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import net.veldevel.android.vpn.TunnelPhase

@Composable
fun AccountFlow(
    state: AppState,
    model: AppModel,
    onSignOut: () -> Unit,
    startOnDevices: Boolean = false,
    onStarted: () -> Unit = {},
    onServers: () -> Unit = {},
    startOnTurquoise: Boolean = false,
    onTurquoiseStarted: () -> Unit = {},
    startOnPlans: Boolean = false,
    onPlansStarted: () -> Unit = {},
) {
    // Throws if there is no account, so this flow must only be shown while an account is present.
    val account = checkNotNull(state.account)
    // rememberSaveable keeps the page and the origin pages across configuration changes, so the
    // stack position survives rotation.
    val page = rememberSaveable { mutableStateOf(AccountPage.HOME) }
    val invoiceId = rememberSaveable { mutableStateOf<String?>(null) }
    // invoiceFrom and redeemFrom store the page that opened INVOICE or REDEEM, and both back() and
    // the screens' close actions read them.
    val invoiceFrom = rememberSaveable { mutableStateOf(AccountPage.WALLET) }
    val redeemFrom = rememberSaveable { mutableStateOf(AccountPage.HOME) }
    val openRedeem = { from: AccountPage ->
        redeemFrom.value = from
        page.value = AccountPage.REDEEM
    }
    // Maps each page to its parent. An invoice opened from PAYMENTS goes back to PAYMENTS,
    // PAYMENTS and CREDITS go to WALLET, REDEEM goes to its opener, and every other page goes to
    // HOME.
    val back = fun() {
        page.value = when (page.value) {
            AccountPage.INVOICE -> invoiceFrom.value
            AccountPage.PAYMENTS, AccountPage.CREDITS -> AccountPage.WALLET
            AccountPage.REDEEM -> redeemFrom.value
            else -> AccountPage.HOME
        }
    }
    // Enabled only away from HOME, so on HOME the system back press reaches outer handlers
    // instead.
    BackHandler(enabled = page.value != AccountPage.HOME) { back() }
    // Keyed on the flag, so the jump runs when it becomes true; onStarted tells the caller the
    // request was handled.
    LaunchedEffect(startOnDevices) {
        if (startOnDevices) {
            page.value = AccountPage.DEVICES
            onStarted()
        }
    }
    LaunchedEffect(startOnTurquoise) {
        if (startOnTurquoise) {
            page.value = AccountPage.TURQUOISE
            onTurquoiseStarted()
        }
    }
    LaunchedEffect(startOnPlans) {
        if (startOnPlans) {
            page.value = AccountPage.PLANS
            onPlansStarted()
        }
    }
    // Runs again on every page change. HOME and TURQUOISE both reload Turquoise data, PLANS and
    // WALLET reload the shop, and entering REDEEM clears the previous redeem result so it is not
    // shown again.
    LaunchedEffect(page.value) {
        if (page.value == AccountPage.TURQUOISE) model.loadTurquoise()
        if (page.value == AccountPage.PLANS || page.value == AccountPage.WALLET) model.loadShop()
        if (page.value == AccountPage.HOME) model.loadTurquoise()
        if (page.value == AccountPage.REDEEM) model.clearRedeemed()
    }
    // When the model sets openInvoice, this opens that invoice with WALLET as its parent, then
    // consumes the request so it is acted on once.
    LaunchedEffect(state.shop.openInvoice) {
        val id = state.shop.openInvoice ?: return@LaunchedEffect
        invoiceId.value = id
        invoiceFrom.value = AccountPage.WALLET
        page.value = AccountPage.INVOICE
        model.consumeOpenInvoice()
    }
    PageTransition(
        page = page.value,
        depth = {
            when (it) {
                // Gives each page its depth along the back chain for PageTransition: HOME 0,
                // direct children 1, wallet children 2, and an invoice from PAYMENTS 3. For
                // example, REDEEM is 1 when opened from HOME and 2 when opened from WALLET.
                AccountPage.INVOICE -> if (invoiceFrom.value == AccountPage.PAYMENTS) 3 else 2
                AccountPage.PAYMENTS, AccountPage.CREDITS -> 2
                AccountPage.REDEEM -> if (redeemFrom.value == AccountPage.HOME) 1 else 2
                AccountPage.HOME -> 0
                else -> 1
            }
        },
    ) { current ->
        when (current) {
            AccountPage.PLANS -> SubscriptionScreen(
                account,
                state.shop,
                state.accountBusy,
                { page.value = AccountPage.HOME },
                { page.value = AccountPage.WALLET },
                model::quote,
                model::buy,
                model::setDisplayCurrency,
                model::loadShop,
                model::quoteChange,
                model::clearChange,
                model::setAutoRenew,
            )
            AccountPage.WALLET -> WalletScreen(
                account,
                state.shop,
                state.accountBusy,
                { page.value = AccountPage.HOME },
                model::createInvoice,
                {
                    invoiceId.value = it
                    invoiceFrom.value = AccountPage.WALLET
                    page.value = AccountPage.INVOICE
                },
                model::loadShop,
                { openRedeem(AccountPage.WALLET) },
                model::setDisplayCurrency,
                { page.value = AccountPage.PAYMENTS },
                { page.value = AccountPage.CREDITS },
            )
            AccountPage.HOME -> AccountScreen(
                account,
                state.accountBusy,
                model::refreshAccount,
                onSignOut,
                { page.value = AccountPage.PLANS },
                { page.value = AccountPage.WALLET },
                { openRedeem(AccountPage.HOME) },
                { page.value = AccountPage.USAGE },
                { page.value = AccountPage.INFO },
                { page.value = AccountPage.DEVICES },
                onServers,
                state.shop.turquoise,
                { page.value = AccountPage.TURQUOISE },
            )
            AccountPage.TURQUOISE -> TurquoiseScreen(
                account,
                state.shop.turquoise,
                state.accountBusy,
                state.connection.active,
                { page.value = AccountPage.HOME },
                {
                    // The refresh action reloads both the account and the Turquoise data.
                    model.refreshAccount()
                    model.loadTurquoise()
                },
                model::buyTurquoise,
                { page.value = AccountPage.WALLET },
            )
            AccountPage.USAGE -> UsageScreen(
                account.token,
                model.usage,
                { page.value = AccountPage.HOME },
            )
            AccountPage.DEVICES -> DevicesScreen(
                account.token,
                model.devices,
                !account.noServerSelected && state.connection.phase == TunnelPhase.CONNECTED,
                { page.value = AccountPage.HOME },
            )
            AccountPage.INFO -> AccountInfoScreen(
                account,
                model.profile,
                model::refreshAccount,
                { model.signOut() },
                { page.value = AccountPage.PLANS },
                onServers,
                { page.value = AccountPage.HOME },
            )
            AccountPage.INVOICE -> {
                // Null if the id is not among the shop's invoices; InvoiceScreen then gets null,
                // and cancel does nothing.
                val invoice = state.shop.invoices.find { it.id == invoiceId.value }
                // Keyed on id and open, so invoice details are loaded again when the invoice
                // changes, and only while it is open.
                LaunchedEffect(invoice?.id, invoice?.open) {
                    pollInvoice(invoice, model)
                }
                InvoiceScreen(
                    invoice,
                    state.accountBusy,
                    { page.value = invoiceFrom.value },
                    { invoice?.let { model.cancelInvoice(it.id) } },
                )
            }
            AccountPage.REDEEM -> RedeemScreen(
                state.shop.redeemed,
                state.accountBusy,
                { page.value = redeemFrom.value },
                { model.redeem(it) },
                { page.value = redeemFrom.value },
            )
            AccountPage.PAYMENTS, AccountPage.CREDITS -> WalletHistoryScreen(
                state.shop,
                current == AccountPage.PAYMENTS,
                { page.value = AccountPage.WALLET },
                model::loadShop,
                { id ->
                    invoiceId.value = id
                    // Opening from history sets PAYMENTS as the parent, so back returns to the
                    // history list and the depth becomes 3.
                    invoiceFrom.value = AccountPage.PAYMENTS
                    page.value = AccountPage.INVOICE
                },
            )
        }
    }
    // The notice is a string resource id; dismissing or confirming the dialog both clear it
    // through the model.
    state.shop.notice?.let { notice ->
        AlertDialog(
            onDismissRequest = model::clearNotice,
            confirmButton = {
                TextButton(onClick = model::clearNotice) { Text(stringResource(R.string.acknowledge)) }
            },
            text = { Text(stringResource(notice)) },
        )
    }
}
