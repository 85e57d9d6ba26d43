/*
 * Stores the wallet screen's fixed composable lambdas (button labels, empty-list placeholders, a
 * loading bar and a preview) as values in one object. Top-level composable functions then call
 * those lambdas. Each label reads its text from string resources. The preview builds a sample
 * state and renders WalletScreen, and surfacePreview wraps that preview in a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.veldevel.android.subscription.LedgerEntry
import net.veldevel.android.subscription.PayMethod

/**
 * As a Kotlin object, its lambdas are created once on first access, so every call reuses the same
 * instances.
 */
object ComposableSingletonsWalletScreen {
  internal val redeemText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.redeem_open))
  }

  /**
   * Spans the full width of the lazy-list item that hosts it.
   */
  internal val loadingMethodsBar: @Composable LazyItemScope.() -> Unit = {
          LinearProgressIndicator(Modifier.fillMaxWidth())
        }

  internal val amountText =@Composable() {
          Text(stringResource(R.string.amount_sang))
        }

  internal val sendText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.create_payment))
  }

  /**
   * emptyCreditsItem draws the same text in the same colour, but the two are separate values, so
   * editing one leaves the other unchanged.
   */
  internal val emptyPaymentsItem: @Composable LazyItemScope.() -> Unit = {
          Text(
            stringResource(R.string.nothing_yet),
            color = Muted,
          )
        }

  internal val emptyCreditsItem: @Composable LazyItemScope.() -> Unit = {
          Text(
            stringResource(R.string.nothing_yet),
            color = Muted,
          )
        }

  internal val previewContent =@Composable() {
            // BTC sets both amount bounds and XMR leaves them null, so one preview shows both
            // cases.
            val state = ShopState(
              catalog = previewCatalog,
              methods = listOf(
                PayMethod(
                  chain = "BTC",
                  name = "Bitcoin",
                  sangPerUnit = "1000000",
                  minSang = 10,
                  maxSang = 5_000,
                ),
                PayMethod(
                  chain = "XMR",
                  name = "Monero",
                  sangPerUnit = "20000",
                  minSang = null,
                  maxSang = null,
                ),
              ),
              invoices = listOf(previewInvoice),
              ledger = listOf(
                LedgerEntry(40, 40, "signup_gift", 1_900_000_000),
                LedgerEntry(-55, 85, "plan:starter:3", 1_900_000_100),
              ),
            )
            // Every callback passed here is an empty lambda (one takes two ignored parameters), so
            // taps in the preview do nothing.
            WalletScreen(
              previewSession,
              state,
              false,
              {},
              { _, _ -> },
              {},
              {},
            )
        }

  /**
   * Surface supplies the background and content colour that previewContent would otherwise draw without.
   */
  internal val surfacePreview: @Composable () -> Unit = @Composable {
        // Passes the stored lambda itself as Surface's content slot.
        Surface(content = previewContent)
      }
}

// The wallet screen's labels and preview, under the names WalletScreen calls.
@Composable
internal fun RowScope.redeemLabel() = ComposableSingletonsWalletScreen.redeemText(this)

/**
 * An extension-lambda type takes its receiver as the first argument, so passing this runs the bar
 * in the caller's LazyItemScope.
 */
@Composable
internal fun LazyItemScope.loadingMethodsItem() = ComposableSingletonsWalletScreen.loadingMethodsBar(this)

/**
 * amountText has no receiver, so it is invoked with no arguments.
 */
@Composable
internal fun amountLabel() = ComposableSingletonsWalletScreen.amountText()

@Composable
internal fun RowScope.sendLabel() = ComposableSingletonsWalletScreen.sendText(this)

@Composable
internal fun walletPreviewContent() = ComposableSingletonsWalletScreen.previewContent()
