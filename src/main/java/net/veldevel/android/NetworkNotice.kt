/*
 * Renders a warning card that tells the user which network a payment must be sent on, built from a
 * chain code such as "USDT_ERC20". NetworkNotice asks paymentNetwork for the network's string
 * resource and uses the result two ways: to choose the body text and to decide whether a title
 * line appears. paymentMethodLabel is a separate helper that only adds an ERC-20 suffix to a
 * display name.
 */
package net.veldevel.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Matching is exact and case-sensitive, so "btc" or any unlisted code returns null, which callers
 * treat as an unknown network.
 */
fun paymentNetwork(chain: String): Int? = when (chain) {
    "USDT_ERC20" -> R.string.network_usdt_erc20
    "BTC" -> R.string.network_btc
    "ETH" -> R.string.network_eth
    "LTC" -> R.string.network_ltc
    "XMR" -> R.string.network_xmr
    "DOGE" -> R.string.network_doge
    else -> null
}

/**
 * Only the exact code "USDT_ERC20" changes the label, so ("Tether", "USDT_ERC20") gives "Tether ·
 * ERC-20" and any other chain returns the name unchanged.
 */
fun paymentMethodLabel(name: String, chain: String): String =
    if (chain == "USDT_ERC20") "$name · ERC-20" else name

@Composable
fun NetworkNotice(chain: String, modifier: Modifier = Modifier) {
    // "USDT_ERC20" gives "USDT"; a code with no underscore, such as "BTC", is returned whole.
    val symbol = chain.substringBefore('_')
    val network = paymentNetwork(chain)
    // An unknown chain gets the send-only text with its symbol, USDT_ERC20 gets its own warning,
    // and every other known chain gets the generic warning filled with the symbol and network
    // name.
    val description = if (network == null) {
        stringResource(R.string.send_only, symbol)
    } else if (chain == "USDT_ERC20") {
        stringResource(R.string.network_warning_usdt)
    } else {
        stringResource(R.string.network_warning, symbol, stringResource(network))
    }

    // Merging descendants lets accessibility services read the title and the description as a
    // single element.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF2D2418),
        border = BorderStroke(1.dp, Color(0xFF7A5A2C)),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFFD9A0),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // For an unknown chain the title is left out, so only the send-only description
                // shows.
                if (network != null) {
                    Text(
                        stringResource(R.string.payment_network, stringResource(network)),
                        color = Color(0xFFFFE2B8),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    description,
                    color = Color(0xFFF3D3A3),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun NetworkNoticePreview() {
    SangTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // These two calls preview the dedicated USDT text and the generic warning.
            NetworkNotice("USDT_ERC20")
            NetworkNotice("ETH")
        }
    }
}
