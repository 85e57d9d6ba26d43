/*
 * Composable cards and controls for a subscription screen: an account summary, a period picker,
 * fixed-catalog plan cards, a free-plan card and a custom-plan builder with an itemized quote.
 * Every card reads plain data (AccountUser, Plan, Catalog, CustomOffer, ShopState) and reports
 * user actions only through callbacks, so purchases, top-ups and quote fetching are left to the
 * caller. The months value chosen in PeriodPicker is meant to be passed back into PlanCard and
 * CustomPlanCard by the caller. CustomPlanCard holds the only local state (saveable GB and seat
 * counts), requests a quote through a callback and then reads the result back from ShopState.
 * Expiry checks compare the wall clock in epoch seconds against the account's expiresAt.
 */
package net.veldevel.android

import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceIn
import net.veldevel.android.account.AccountUser
import net.veldevel.android.subscription.Catalog
import net.veldevel.android.subscription.Currency
import net.veldevel.android.subscription.CustomOffer
import net.veldevel.android.subscription.Plan
import net.veldevel.android.subscription.Quote
import net.veldevel.android.subscription.pctFloor

/** Account summary: current plan, traffic progress, expiry, seats,
 *  and the sang balance with a "Top up" shortcut. */
@Composable
fun CurrentPlanCard(
    user: AccountUser,
    catalog: Catalog?,
    locale: Locale,
    onTopUp: () -> Unit,
) {
    // The context is needed only by Formatter.formatFileSize to produce localized byte sizes.
    val context = LocalContext.current
    // Epoch seconds, matching expiresAt, which is multiplied by 1000 further down before it
    // becomes a Date.
    val now = System.currentTimeMillis() / 1000
    // Both conditions must hold: an unexpired account with zero quota still counts as inactive and
    // shows the access-error line instead of usage.
    val active = user.expiresAt > now && user.quota > 0
    Card {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.current_plan),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The status pill uses the primary colour when active and the error colour
                // otherwise, so its colour always agrees with its label.
                Pill(
                    stringResource(
                        if (active) R.string.subscription_active
                        else R.string.subscription_inactive
                    ),
                    if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                )
            }
            Text(
                planTitle(user.planId, catalog),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            if (active) {
                Text(
                    stringResource(
                        R.string.quota_usage,
                        Formatter.formatFileSize(context, user.used),
                        Formatter.formatFileSize(context, user.quota),
                    )
                )
                // The ratio is computed in Double and then clamped, so overuse shows a full bar:
                // used 3 GB of a 2 GB quota gives 1.5, which becomes 1f. A zero quota yields 0f
                // instead of dividing by zero.
                LinearProgressIndicator(
                    progress = {
                        if (user.quota > 0) {
                            (user.used.toDouble() / user.quota.toDouble())
                                .toFloat().coerceIn(0f, 1f)
                        } else 0f
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The date is formatted with the locale passed in rather than the device default,
                // and the seconds are converted to milliseconds for Date.
                val expiryText = DateFormat.getDateInstance(
                    DateFormat.MEDIUM, locale
                ).format(Date(user.expiresAt * 1000))
                Text(
                    stringResource(R.string.plan_expiry, expiryText),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Seat count is shown only for an active account; the inactive branch replaces
                // usage, expiry and seats with one error line.
                Text(
                    seatsText(user.seats),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // An inactive account shows why it can't be used
                // instead of a quota line.
                Text(
                    stringResource(user.accessErrorResource()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The balance row sits below the divider and is shown whether the account is active or
            // not.
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(
                        R.string.sang_balance, numbers().format(user.sang)
                    ),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                )
                // Top-up does nothing itself; the caller's onTopUp decides where to go.
                OutlinedButton(onClick = onTopUp) {
                    Text(stringResource(R.string.sang_balance_topup))
                }
            }
        }
    }
}

/** Period chips, each with a "Save up to N%" badge for its best
 *  discount. */
@Composable
fun PeriodPicker(
    periods: List<Int>,
    selected: Int,
    catalog: Catalog,
    onSelect: (Int) -> Unit,
) {
    // The caller owns the selected period; tapping a chip only reports the months through onSelect
    // and never changes the selection here.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.period_label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No discount lookup is made for a single month, so a 1-month chip never gets a badge;
            // a badge appears only when the best discount is above 0.
            periods.forEach { months ->
                val best = if (months > 1) catalog.bestDiscountPct(months) else 0
                FilterChip(
                    selected = months == selected,
                    onClick = { onSelect(months) },
                    label = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The chip label comes from months() given the period in months.
                            Text(months(months))
                            if (best > 0) {
                                Text(
                                    stringResource(R.string.save_up_to, best),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (months == selected)
                                        MaterialTheme.colorScheme.onSecondaryContainer
                                    else MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}

/** One fixed-catalog plan at the selected period. The current plan
 *  at its current period is locked; "Change period" appears when this
 *  plan is active at another period, "Change plan" when a different
 *  paid plan is active. */
@Composable
fun PlanCard(
    plan: Plan,
    months: Int,
    user: AccountUser,
    display: Currency?,
    onBuy: () -> Unit,
) {
    // Used only for formatting quota sizes.
    val context = LocalContext.current
    // Throws IllegalStateException when the plan has no price for this period, so callers must
    // pass only months the plan offers.
    val price = checkNotNull(plan.price(months))
    val now = System.currentTimeMillis() / 1000
    // Matches on plan id and expiry only; quota is not checked here, unlike the active test in
    // CurrentPlanCard.
    val current = user.planId == plan.id && user.expiresAt > now
    // Without an active paid plan, any current match counts as the current period. With one, the
    // months must match too: on this plan at 3 months and viewing 6 gives current true and
    // currentPeriod false.
    val currentPeriod = current && (
        !user.paidPlanActive || user.months == months
    )
    Card {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    plan.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The save badge is hidden below 1 %, so 0.5 % shows nothing, and the value is
                    // passed through pctFloor before display.
                    if (price.discountPct >= 1) {
                        Pill(
                            stringResource(
                                R.string.save_pct, pctFloor(price.discountPct)
                            ),
                        )
                    }
                    // This badge depends on current, not currentPeriod, so the current plan keeps
                    // it at every period.
                    if (current) {
                        Pill(
                            stringResource(R.string.current_plan_badge),
                        )
                    }
                }
            }
            Text(
                stringResource(
                    R.string.per_month_quota,
                    Formatter.formatFileSize(context, plan.quotaBytes),
                )
            )
            // Total quota is the monthly quota times the period: 3 months of a per-month quota
            // shows three times that amount.
            if (months > 1) {
                Text(
                    stringResource(
                        R.string.total_quota,
                        Formatter.formatFileSize(
                            context, plan.quotaBytes * months
                        ),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                seatsText(plan.seats),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            PriceLine(price.sang, display)
            // Only the current plan at its current period is disabled; every other combination
            // stays buyable and triggers onBuy.
            Button(
                onClick = onBuy,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("buy-${plan.id}"),
                enabled = !currentPeriod,
            ) {
                // Branch order matters: currentPeriod is tested first, then "current with a paid
                // plan" gives Change period, any other paid plan gives Change plan, and an account
                // without an active paid plan sees Buy.
                Text(
                    stringResource(
                        when {
                            currentPeriod -> R.string.current_plan_badge
                            user.paidPlanActive && current -> R.string.change_period
                            user.paidPlanActive -> R.string.change_plan
                            else -> R.string.buy
                        }
                    )
                )
            }
        }
    }
}

/** The free plan with a button that switches to it. */
@Composable
fun FreePlanCard(plan: Plan, onSwitch: () -> Unit) {
    // The switch button is never disabled here; whether switching is allowed is left to onSwitch.
    Card {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                plan.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.free_plan_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The test tag is fixed rather than built from the plan id, unlike the paid plan
            // cards.
            OutlinedButton(
                onClick = onSwitch,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("buy-free"),
            ) {
                Text(stringResource(R.string.free_plan_action))
            }
        }
    }
}

/** A label with − and + buttons around a centered value. */
@Composable
fun Stepper(
    label: String,
    value: String,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // Enabling the buttons and changing the value are both up to the caller; the stepper keeps no
    // state of its own.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // The content description combines the label with the sign, so accessibility services can
        // tell the two buttons apart.
        OutlinedButton(
            onClick = onDecrease,
            modifier = Modifier.semantics { contentDescription = "$label −" },
            enabled = canDecrease,
        ) { Text("−") }
        // The minimum width keeps the buttons in place while the value text changes length.
        Text(
            value,
            modifier = Modifier
                .widthIn(min = 84.dp)
                .padding(horizontal = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        OutlinedButton(
            onClick = onIncrease,
            modifier = Modifier.semantics { contentDescription = "$label +" },
            enabled = canIncrease,
        ) { Text("+") }
    }
}

/** Custom-plan builder: steppers for monthly GB and devices, the
 *  selected period, the itemized quote, and one Buy button buying
 *  exactly that quoted configuration.
 *
 *  A quote is requested through [onQuote] whenever the
 *  (gb, seats, months) selection changes. */
@Composable
fun CustomPlanCard(
    offer: CustomOffer,
    months: Int,
    shop: ShopState,
    display: Currency?,
    onQuote: (Int, Int, Int) -> Unit,
    changing: Boolean = false,
    onBuy: (Quote) -> Unit,
) {
    // Both counts start at the offer's minimums and are kept in saved state, so they survive
    // configuration changes.
    var gb by rememberSaveable { mutableIntStateOf(offer.minGb) }
    var seats by rememberSaveable { mutableIntStateOf(offer.minSeats) }
    // Keep the selection inside the offer's current bounds.
    gb = offer.clampGb(gb)
    seats = offer.clampSeats(seats)
    // Keyed on all three values, the effect runs on first composition and again, cancelling the
    // previous run, whenever GB, seats or months change. This includes a change caused by the
    // clamping above.
    LaunchedEffect(gb, seats, months) { onQuote(gb, seats, months) }
    // Only a quote of the current selection is usable: mid-fetch the
    // shop may still hold the previous configuration's quote.
    val quote = shop.quote?.takeIf {
        // All three fields must match; a quote for 20 GB shown while 30 GB is selected is
        // discarded, which disables Buy until the new quote arrives.
        it.quotaGb == gb && it.seats == seats && it.months == months
    }

    Card {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.custom_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.custom_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Stepper(
                stringResource(R.string.quota_per_month),
                stringResource(R.string.gb_value, numbers().format(gb)),
                canDecrease = gb > offer.minGb,
                canIncrease = gb < offer.maxGb,
                onDecrease = { gb = offer.clampGb(gb - offer.stepGb) },
                onIncrease = { gb = offer.clampGb(gb + offer.stepGb) },
            )
            Stepper(
                stringResource(R.string.devices_label),
                numbers().format(seats),
                canDecrease = seats > offer.minSeats,
                canIncrease = seats < offer.maxSeats,
                onDecrease = { seats = offer.clampSeats(seats - 1) },
                onIncrease = { seats = offer.clampSeats(seats + 1) },
            )
            // The period is shown read-only; it is changed through the caller's period picker,
            // which feeds months in.
            Row {
                Text(
                    stringResource(R.string.period_label),
                    modifier = Modifier.weight(1f),
                )
                Text(months(months), fontWeight = FontWeight.Bold)
            }
            HorizontalDivider()
            // Price breakdown.
            if (quote == null) {
                Text(
                    stringResource(R.string.price_calculating),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (shop.quoting) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            } else {
                QuoteRow(
                    stringResource(R.string.quote_traffic),
                    sang(quote.storageSang),
                )
                // The extra-devices row appears only when the quote charges for seats above the
                // included count.
                if (quote.extraSeats > 0) {
                    QuoteRow(
                        stringResource(
                            R.string.quote_extra_devices, quote.extraSeats
                        ),
                        sang(quote.seatSang),
                    )
                }
                QuoteRow(
                    stringResource(R.string.quote_monthly),
                    sang(quote.monthlySang),
                )
                // The subtotal row is shown only for multi-month periods, since for one month it
                // would equal the monthly line.
                if (quote.months > 1) {
                    QuoteRow(
                        stringResource(
                            R.string.quote_subtotal, quote.months
                        ),
                        sang(quote.subtotalSang),
                    )
                }
                // The discount row depends on the discount amount, not the percentage, and shows
                // the amount with a leading minus sign.
                if (quote.discountSang > 0) {
                    QuoteRow(
                        stringResource(
                            R.string.quote_discount,
                            numbers().format(quote.discountPct.toLong()),
                        ),
                        "−" + sang(quote.discountSang),
                    )
                }
                // The total quota comes from the quote itself rather than being computed here from
                // gb and months.
                Text(
                    stringResource(
                        R.string.total_quota,
                        stringResource(
                            R.string.gb_value,
                            numbers().format(quote.totalQuotaGb),
                        ),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The final price comes from quote.totalSang, the same quote that the Buy button
                // passes to onBuy.
                PriceLine(quote.totalSang, display)
            }
            // onBuy receives the exact matched quote shown above, so the purchase matches the
            // displayed configuration; the let call also skips a tap made while no quote is
            // available.
            Button(
                onClick = { quote?.let(onBuy) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("buy-custom"),
                enabled = quote != null,
            ) {
                // changing only changes the button label; the action is onBuy in both cases.
                Text(
                    stringResource(
                        if (changing) R.string.change_plan else R.string.buy
                    )
                )
            }
        }
    }
}

/**
 * One breakdown line: the label takes the remaining width and pushes the value to the end of the
 * row.
 */
@Composable
fun QuoteRow(label: String, value: String) {
    Row {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value)
    }
}
