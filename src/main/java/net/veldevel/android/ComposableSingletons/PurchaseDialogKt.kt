package net.veldevel.android.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.veldevel.android.PurchaseDialog
import net.veldevel.android.R
import net.veldevel.android.previewCurrencies
import net.veldevel.android.previewUser
import net.veldevel.android.subscription.PurchaseOrder

/**
 * Each composable lambda is stored once in this object, so every caller reuses the same instance
 * instead of allocating a new lambda on each recomposition.
 */
object PurchaseDialogKt {
    /**
     * All callbacks are no-ops, so tapping in the preview changes nothing;
     * previewCurrencies.first() throws if that list is empty.
     */
    val purchaseDialogPreview: @Composable () -> Unit = {
        PurchaseDialog(
            order = PurchaseOrder(
                productId = "custom",
                sangAmount = 1,
                isAnnual = false,
                tierName = "preview",
                baseSangAmount = 100,
                bonusPercent = 1,
                estimatedDays = 30
            ),
            user = previewUser,
            isAnnualPricing = false,
            currency = previewCurrencies.first(),
            onCustomSangChanged = {},
            onPay = {},
            onDismiss = {},
        )
    }

    /**
     * RowScope receiver matches Material3 button content slots, so these texts can be passed
     * directly as button content.
     */
    val addSangButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.add_sang)
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.cancel)
        )
    }

    val purchaseTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.purchase_title),
        )
    }
}
