/*
 * Builds shared Compose pieces for subscription screens: a locale-aware number format, plural
 * text, a header with a back button, a rounded label, plan and seat naming, a currency picker and
 * a price line. All text comes from string and plural resources during composition, so these
 * functions must be called from composable code. PriceLine formats its main amount through sang,
 * which relies on numbers(). It draws any converted amount inside Ltr, so that line keeps
 * left-to-right order under a right-to-left layout. CurrencyPicker puts a null-coded option ahead
 * of the given currencies before handing the list to CoinDropdown.
 */
package net.veldevel.android

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import net.veldevel.android.subscription.Catalog
import net.veldevel.android.subscription.Currency
import net.veldevel.android.subscription.priceInCurrency

/** Integer format for the current locale. */
@Composable
fun numbers(): NumberFormat = NumberFormat.getIntegerInstance(
    LocalConfiguration.current.locales[0]
)

/**
 * Groups the digits for the first configured locale, then fills the result into the sang_amount
 * resource; for example, 1234567 becomes "1,234,567" in an English locale before substitution.
 */
@Composable
fun sang(amount: Long): String = stringResource(R.string.sang_amount, numbers().format(amount))

/**
 * count is passed twice: once to choose the plural form and once as the format argument filled
 * into it.
 */
@Composable
fun months(count: Int): String = pluralStringResource(R.plurals.months, count, count)

/** Back button + screen title. */
@Composable
fun ScreenHeader(@StringRes title: Int, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon gets null as its content description.
        TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        // weight(1f) gives the title the row width left over after the button.
        Text(
            stringResource(title), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
    }
}

/**
 * Draws short bold text on a fully rounded background; the text colour is always onPrimary,
 * whatever color is passed.
 */
@Composable
fun Pill(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    Text(
        text, color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(color, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Lays out content left-to-right regardless of the surrounding layout direction. */
@Composable
fun Ltr(content: @Composable () -> Unit) {
    // Only the layout direction is overridden; every other composition local passes through
    // unchanged.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { content() }
}

// --- plan naming ---------------------------------------------------------------------------

@Composable
fun planTitle(planId: String, catalog: Catalog?): String = when {
    // "custom" is checked before the catalog lookup, so it keeps its own name even if the catalog
    // lists a plan with that id. Otherwise a null catalog or an unmatched id falls back to
    // current_plan; with duplicate ids, the first match wins.
    planId == "custom" -> stringResource(R.string.custom_plan_name)
    else -> catalog?.plans?.firstOrNull { it.id == planId }?.name
        ?: stringResource(R.string.current_plan)
}

/** A plan's seat limit; null is shown as unlimited. */
@Composable
fun seatsText(seats: Int?): String =
    if (seats == null) stringResource(R.string.seats_unlimited)
    else pluralStringResource(R.plurals.seats_limit, seats, seats)

// --- money presentation ---------------------------------------------------------------------

@Composable
private fun currencyLabel(currency: Currency): String =
    if (currency.code == "IRT") "IRT — ${stringResource(R.string.currency_toman)}"
    else "${currency.code.substringBefore('_')} — ${currency.name}"

/** The "show prices in" picker. */
@Composable
fun CurrencyPicker(
    currencies: List<Currency>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    val sangOnly = stringResource(R.string.currency_sang_only)
    // The first option has a null code and the fixed text SANG. Each currency follows in list
    // order, keyed by its code and shown with its currencyLabel text.
    val options = listOf(CoinOption(null, "SANG", sangOnly)) +
        currencies.map { CoinOption(it.code, it.code, currencyLabel(it)) }
    // selected and onSelect pass straight through, so a null selection refers to the first,
    // null-coded option.
    CoinDropdown(
        stringResource(R.string.show_prices_in),
        options, selected, onSelect, Modifier.fillMaxWidth(),
    )
}

/** The SANG price as primary text, the equivalent in the display currency beneath it when available. */
@Composable
fun PriceLine(sang: Long, display: Currency?, big: Boolean = true) {
    Column {
        // big only switches the typography size between titleLarge and titleMedium; weight and
        // colour stay the same.
        Text(
            sang(sang), fontWeight = FontWeight.Bold,
            style = if (big) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // The second line is drawn only when priceInCurrency returns a value; on null the column
        // holds just the main amount.
        priceInCurrency(sang, display)?.let { equivalent ->
            Ltr {
                Text(
                    stringResource(R.string.price_equiv, equivalent),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Any status outside the four listed, including an empty or unknown string, shows the rejected
 * label.
 */
@Composable
fun statusLabel(status: String): String = stringResource(
    when (status) {
        "confirmed" -> R.string.status_confirmed
        "pending" -> R.string.status_pending
        "flagged" -> R.string.status_flagged
        "expired" -> R.string.status_expired
        else -> R.string.status_rejected
    },
)
