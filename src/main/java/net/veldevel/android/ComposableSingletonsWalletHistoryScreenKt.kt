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

/** The wallet history previews' shop: empty, as in the preview lambdas below. */
internal fun previewHistory(): ShopState = ShopState()

// Shared composable lambdas for the wallet history screen and its previews. (Not named
// ComposableSingletons$WalletHistoryScreenKt: the Compose compiler generates that class for
// WalletHistoryScreen.kt.)
internal object WalletHistoryScreenSingletons {
  /**
   * Uses a new, empty ShopState and three callbacks that do nothing.
   */
  internal val paymentsPreviewContent: @Composable () -> Unit = {
    WalletHistoryScreen(ShopState(), true, {}, {}, {})
  }

  internal val showMoreLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.history_more))
  }

  internal val creditsPreviewContent: @Composable () -> Unit = {
    WalletHistoryScreen(ShopState(), false, {}, {}, {})
  }

  /**
   * Progress bar stretches across the whole list row.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.nothing_yet), color = muted)
  }

  /**
   * Puts the screen built with true as its second argument inside a Surface, so it draws on the
   * theme's surface background and content color.
   */
  internal val paymentsPreview: @Composable () -> Unit = {
    Surface(content = paymentsPreviewContent)
  }

  /**
   * Same Surface wrapping for the variant built with false.
   */
  internal val creditsPreview: @Composable () -> Unit = {
    Surface(content = creditsPreviewContent)
  }
}
