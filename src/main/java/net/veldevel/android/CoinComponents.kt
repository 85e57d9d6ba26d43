/*
 * Draws coin icons and a read-only drop-down for picking a coin or currency. CoinIcon maps a code
 * to a drawable through coinIcon and draws nothing when no drawable matches. CoinDropdown keeps
 * only whether its menu is open. The selection lives with the caller, which passes the selected
 * key in and gets the chosen key back through onSelected. The field and each option use CoinIcon
 * for their leading icon.
 */
package net.veldevel.android

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The coin's icon; the code is cut at its first '_', so "USDT_ERC20" shows the USDT coin. Codes
 * without an icon, and a null code, draw nothing.
 */
@Composable
fun CoinIcon(code: String?, size: Dp) {
    // ?: return ends the composable early, so an unknown or null code takes no space.
    val icon = coinIcon(code) ?: return
    Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(size))
}

/**
 * The prefix is uppercased before matching, so "usdt_trc20" becomes "USDT"; a code without '_' is
 * matched whole, and null falls to else.
 */
@DrawableRes
private fun coinIcon(code: String?): Int? = when (code?.substringBefore('_')?.uppercase()) {
    "BTC" -> R.drawable.coin_btc
    "DOGE" -> R.drawable.coin_doge
    "ETH" -> R.drawable.coin_eth
    "IRT" -> R.drawable.coin_irt
    "LTC" -> R.drawable.coin_ltc
    "SANG" -> R.drawable.coin_sang
    "USD" -> R.drawable.coin_usd
    "USDT" -> R.drawable.coin_usdt
    "XMR" -> R.drawable.coin_xmr
    else -> null
}

/**
 * A labelled drop-down of coins or currencies. [selected] is an option's key; choosing an option
 * hands its key (which may be null) to [onSelected]. An unknown selection shows an empty field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoinDropdown(
    label: String,
    coins: List<CoinOption>,
    selected: String?,
    onSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only whether the menu is open is remembered; it starts closed.
    var expanded by remember { mutableStateOf(false) }
    // The first option whose key equals selected wins; a null selected matches an option whose key
    // is null.
    val current = coins.firstOrNull { it.key == selected }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // readOnly with an empty onValueChange: the field only shows the current label and anchors
        // the menu; a leading icon appears only when the chosen option has a code.
        OutlinedTextField(
            value = current?.label.orEmpty(),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            leadingIcon = current?.code?.let { code -> { CoinIcon(code, 24.dp) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each tap closes the menu before handing the option's key to onSelected.
            coins.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    leadingIcon = option.code?.let { code -> { CoinIcon(code, 24.dp) } },
                    onClick = {
                        expanded = false
                        onSelected(option.key)
                    },
                )
            }
        }
    }
}
