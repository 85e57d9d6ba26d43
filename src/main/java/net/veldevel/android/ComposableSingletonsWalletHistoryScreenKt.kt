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
  internal val `lambda$_124127165`: @Composable () -> Unit = {
    val s = ShopState()
    WalletHistoryScreen(s, true, {}, {}, {})
  }

  internal val `lambda$1885249362`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.history_more))
  }

  internal val `lambda$679257292`: @Composable () -> Unit = {
    WalletHistoryScreen(ShopState(), false, {}, {}, {})
  }

  /**
   * Progress bar stretches across the whole list row.
   */
  internal val `lambda$762608119`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$_2138419744`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.nothing_yet), color = muted)
  }

  /**
   * Puts the screen built with true as its second argument inside a Surface, so it draws on the
   * theme's surface background and content color.
   */
  internal val `lambda$2087108840`: @Composable () -> Unit = {
    Surface(content = `lambda$_124127165`)
  }

  /**
   * Same Surface wrapping for the variant built with false.
   */
  internal val `lambda$2136060807`: @Composable () -> Unit = {
    Surface(content = `lambda$679257292`)
  }
}
