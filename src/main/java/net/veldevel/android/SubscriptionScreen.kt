/*
 * Renders the subscription shop as a refreshable lazy list built from the session's user and the
 * shop state, and keeps only two pieces of local state: the chosen billing period and the order
 * awaiting confirmation. The free, tier and custom cards each build a PurchaseOrder with a fresh
 * random key and store it, which opens PurchaseDialog; confirming there hands the order to onBuy.
 * Two effects link that order to the callbacks: a new shop notice clears it, and each new order
 * key either requests a change quote or clears the quote. When there is no catalog, the list stops
 * after the renewal card.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import net.veldevel.android.account.AccountSession
import net.veldevel.android.subscription.PurchaseOrder

/**
 * Full-screen shop: the user's current plan, the renewal toggle, the period and currency pickers,
 * the plans for the chosen period and the custom offer. Picking one opens a purchase dialog, and
 * [onBuy] receives the order the user confirms there.
 */
@Composable
fun SubscriptionScreen(
    session: AccountSession,
    shop: ShopState,
    busy: Boolean,
    onBack: () -> Unit,
    onTopUp: () -> Unit,
    onQuote: (quotaGb: Int, seats: Int, months: Int) -> Unit,
    onBuy: (PurchaseOrder) -> Unit,
    onDisplayCurrency: (code: String?) -> Unit,
    onRefresh: () -> Unit,
    onQuoteChange: (PurchaseOrder) -> Unit = {},
    onClearChange: () -> Unit = {},
    onAutoRenew: (enable: Boolean) -> Unit = {},
) {
    val user = session.user
    val catalog = shop.catalog
    // The first locale of the current configuration, passed to CurrentPlanCard.
    val locale = LocalConfiguration.current.locales[0]
    // Empty while there is no catalog, so selectedPeriod falls back to 1.
    val periods = catalog?.periods.orEmpty()
    // The saved period is used only while it is offered; otherwise the first offered one, or 1.
    var periodMonths by rememberSaveable { mutableIntStateOf(1) }
    // For example, a saved 3 with periods [6, 12] gives 6, but periodMonths itself stays 3, so 3
    // is picked again if a later catalog offers it.
    val selectedPeriod =
        if (periodMonths in periods) periodMonths else periods.firstOrNull() ?: 1
    // A null value means no dialog is shown. Unlike periodMonths, this is held with remember and
    // not saved with rememberSaveable.
    var order by remember { mutableStateOf<PurchaseOrder?>(null) }
    // Display currency, only when it is priced.
    val display = shop.currencies.firstOrNull { it.code == shop.displayCurrency && it.priced }
    // Copied into a local val because a delegated var cannot be smart cast; the effect key and the
    // dialog both read this one snapshot.
    val pendingOrder = order

    // Close the purchase dialog once the shop reports a notice.
    LaunchedEffect(shop.notice) {
        // The effect reruns only when the notice value changes, so an equal notice reported again
        // does not close a dialog opened later.
        if (shop.notice != null) order = null
    }
    // Preview the plan change while its confirmation is open; otherwise clear the preview.
    LaunchedEffect(pendingOrder?.key) {
        // The key is a fresh UUID for every order, so reopening the same plan still reruns this
        // effect. A null key, after the dialog closes or on first composition, leads to
        // onClearChange.
        val confirming = order
        // The quote is requested only for users with an active paid plan, matching the change
        // value that the dialog receives below.
        if (confirming != null && user.paidPlanActive) onQuoteChange(confirming) else onClearChange()
    }

    RefreshBox(onRefresh, Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ScreenHeader(R.string.subscription_title, onBack) }
            // The spinner appears only before the first catalog arrives; on later reloads the old
            // catalog stays on screen.
            if (shop.loading && catalog == null) {
                item { CircularProgressIndicator() }
            }
            // The current plan is always shown first.
            item { CurrentPlanCard(user, catalog, locale, onTopUp) }
            // Renewal toggle while a subscription is active or auto-renew is still on.
            if (user.subscriptionActive || user.autoRenew) {
                item {
                    Card {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    stringResource(R.string.renewal_title),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // The switch shows user.autoRenew from the session and passes the
                                // requested value to onAutoRenew, so it flips only once the
                                // session reflects the change. It is disabled while busy.
                                Switch(
                                    checked = user.autoRenew,
                                    onCheckedChange = onAutoRenew,
                                    modifier = Modifier.testTag("plan-auto-renew"),
                                    enabled = !busy,
                                )
                            }
                            Text(
                                stringResource(R.string.renewal_hint),
                                color = Muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // Without a catalog, the unavailable text and refresh button appear only once loading
            // has ended; during loading this item is empty and the spinner above is shown.
            if (catalog == null) {
                item {
                    if (!shop.loading) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                stringResource(R.string.plans_unavailable),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            RefreshButton(onRefresh)
                        }
                    }
                }
                // Ends the list builder here, so no picker or plan items are added without a
                // catalog.
                return@LazyColumn
            }

            item { Text(stringResource(R.string.pick_plan), style = MaterialTheme.typography.titleMedium) }
            // Picking a period writes periodMonths, and the next composition recomputes
            // selectedPeriod, the tier list and the custom offer's visibility.
            item { PeriodPicker(periods, selectedPeriod, catalog) { p -> periodMonths = p } }

            // Only priced currencies can be picked for display.
            if (shop.currencies.any { it.priced }) {
                item {
                    // The raw displayCurrency code is passed even when it is unpriced; in that
                    // case display above is null and prices are not converted.
                    CurrencyPicker(
                        currencies = shop.currencies.filter { it.priced },
                        selected = shop.displayCurrency,
                        onSelect = onDisplayCurrency,
                    )
                }
            }

            // The free plan is offered only while a paid plan is active.
            val freePlan = catalog.plans.firstOrNull { it.id == "free" }
            // The free order has a fixed length of 1 month and a total of 0 sang.
            if (freePlan != null && user.paidPlanActive) {
                item(key = "free-plan") {
                    FreePlanCard(freePlan) {
                        order = PurchaseOrder(
                            planId = "free",
                            months = 1,
                            autoRenew = false,
                            key = UUID.randomUUID().toString(),
                            totalSang = 0L,
                            title = freePlan.name,
                        )
                    }
                }
            }

            // A plan with no price for the chosen period is left out, for example a plan priced
            // only for 1 month disappears at 12. Plan ids serve as item keys, and Compose requires
            // keys to be unique within one list.
            val tiers = catalog.plans.filter { it.price(selectedPeriod) != null }
            items(tiers, key = { it.id }) { plan ->
                PlanCard(plan, selectedPeriod, user, display) {
                    // The plan was listed only because this price was non-null, so it is read
                    // again at click time, and checkNotNull throws IllegalStateException if it has
                    // become null.
                    val price = checkNotNull(plan.price(selectedPeriod))
                    order = PurchaseOrder(
                        planId = plan.id,
                        months = selectedPeriod,
                        autoRenew = false,
                        key = UUID.randomUUID().toString(),
                        totalSang = price.sang,
                        title = plan.name,
                    )
                }
            }

            // The custom offer appears only for the periods listed in its months.
            catalog.custom?.takeIf { selectedPeriod in it.months }?.let { custom ->
                item(key = "custom") {
                    // The card requests prices through onQuote. The quote it returns supplies the
                    // order's gb, seats and total, and the order title is left empty.
                    CustomPlanCard(
                        offer = custom,
                        months = selectedPeriod,
                        shop = shop,
                        display = display,
                        onQuote = onQuote,
                        changing = user.paidPlanActive,
                    ) { quote ->
                        order = PurchaseOrder(
                            planId = "custom",
                            months = selectedPeriod,
                            autoRenew = false,
                            key = UUID.randomUUID().toString(),
                            gb = quote.quotaGb,
                            seats = quote.seats,
                            totalSang = quote.totalSang,
                            title = "",
                        )
                    }
                }
            }
        }
    }

    // Dismissing or topping up clears the order, but confirming does not; after onBuy the dialog
    // stays open until the notice effect above clears the order.
    pendingOrder?.let { selected ->
        PurchaseDialog(
            order = selected,
            user = user,
            busy = busy,
            display = display,
            onDismiss = { order = null },
            onTopUp = {
                order = null
                onTopUp()
            },
            onConfirm = onBuy,
            change = shop.change.takeIf { user.paidPlanActive },
            changing = shop.changing,
            changeFailed = shop.changeFailed,
        )
    }
}
