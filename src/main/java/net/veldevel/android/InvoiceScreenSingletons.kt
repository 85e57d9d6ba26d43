/*
 * Keeps composable lambdas as fields of one object, so the same instance is reused on every
 * recomposition; the preview surface wraps the preview content.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the invoice screen and its preview.
object InvoiceScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be passed directly as an item body in a lazy list.
     */
    val notFoundText: @Composable LazyItemScope.() -> Unit =
        { Text(stringResource(R.string.err_not_found)) }
    /**
     * RowScope receivers match the content slot of Material buttons.
     */
    val copyAmountButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.copy_amount)) }
    val copyAddressButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.copy_address)) }
    val openWalletButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.open_wallet)) }
    val cancelPaymentButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel_payment)) }

    /**
     * Passes previewInvoice with false and no-op callbacks.
     */
    val invoicePreviewContent: @Composable () -> Unit = {
        InvoiceScreen(previewInvoice, false, {}, {})
    }
    /**
     * Surface supplies the theme's surface background and content color.
     */
    val invoicePreviewSurface: @Composable () -> Unit = {
        Surface(content = invoicePreviewContent)
    }
}
