/*
 * Keeps the redeem screen's preview and its text slots as composable lambdas stored once in an
 * object. The preview draws RedeemScreen with a sample Silver redemption, and a second preview
 * wraps it in a Surface.
 */
package net.veldevel.android.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.veldevel.android.R
import net.veldevel.android.RedeemScreen
import net.veldevel.android.subscription.Redemption

object RedeemScreenKt {
    /**
     * Loading is off and every callback is an empty lambda, so input in the preview changes
     * nothing.
     */
    val redeemScreenPreview: @Composable () -> Unit = {
        RedeemScreen(
            redemption = Redemption(tierName = "Silver", sangAmount = 3),
            isLoading = false,
            onCodeChanged = {},
            onRedeem = {},
            onDismiss = {},
        )
    }

    val redeemSurfacePreview: @Composable () -> Unit = {
        Surface {
            // This calls the lambda above directly, so both previews always draw the same content.
            redeemScreenPreview()
        }
    }


    val redeemLabelText: @Composable () -> Unit = {
        Text(stringResource(R.string.redeem_code_label))
    }

    /**
     * The placeholder is a fixed literal rather than a string resource, so it is the same in every
     * locale.
     */
    val redeemCodePlaceholderText: @Composable () -> Unit = {
        Text("XXXX-XXXX-XXXX-XXXX")
    }

    val redeemActionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.redeem_action))
    }

    val dismissText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }
}
