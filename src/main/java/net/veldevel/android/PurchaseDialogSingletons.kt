/*
 * Keeps the purchase dialog's preview, button labels and title as composable lambdas held once in
 * an object. Internal composable functions at the end of the file call those lambdas. The RowScope
 * versions pass their own receiver on, so the labels run inside the caller's row.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.veldevel.android.subscription.PurchaseOrder

object PurchaseDialogSingletons {
    /**
     * Builds a sample one-month custom order and renders it with previewUser and the first entry
     * of previewCurrencies. first() throws if that list is empty.
     */
    val purchaseDialogPreview: @Composable () -> Unit = {
        PurchaseDialog(
            order = PurchaseOrder(
                planId = "custom",
                months = 1,
                autoRenew = false,
                key = "preview",
                gb = 20,
                seats = 5,
                totalSang = 100,
                title = "preview",
            ),
            user = previewUser,
            busy = false,
            display = previewCurrencies.first(),
            onDismiss = {},
            onTopUp = {},
            onConfirm = {},
        )
    }

    /**
     * The RowScope receiver matches content slots that take a row lambda, such as a Material3
     * button's content.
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

// The purchase dialog's labels and preview, under the names PurchaseDialog calls.
@Composable
internal fun RowScope.topUpLabel() = PurchaseDialogSingletons.addSangButtonText(this)

/**
 * Passing this as the first argument supplies the RowScope receiver that the extension lambda
 * needs.
 */
@Composable
internal fun RowScope.dismissLabel() = PurchaseDialogSingletons.cancelButtonText(this)

@Composable
internal fun purchaseDialogTitle() = PurchaseDialogSingletons.purchaseTitleText()

@Composable
internal fun purchasePreviewContent() = PurchaseDialogSingletons.purchaseDialogPreview()
