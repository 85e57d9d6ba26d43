/*
 * Holds composable lambdas as single shared objects, so each use takes the same instance instead
 * of building a new lambda on every composition. Two fill content slots: a full-width progress bar
 * for a lazy list item and a sign-out label for a row. The last two render AccountScreen with a
 * fixed sample session, and the public one wraps the private one in a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAccountScreen {
  @JvmField
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  @JvmField
  val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sign_out))
  }

  /**
   * The sample user has used 2,000,000,000 of a 100,000,000,000 quota, or 2 percent, and the empty
   * callbacks make refresh and sign-out do nothing.
   */
  private val previewContent: @Composable () -> Unit = {
    AccountScreen(
      session =
        AccountSession(
          serverUrl = "",
          cachedAtMs = Long.MAX_VALUE,
          user =
            AccountUser(
              userId = "preview",
              email = "preview",
              domain = "",
              defaultQuotaBytes = 40L,
              quotaBytes = 100_000_000_000L,
              usedBytes = 2_000_000_000L,
              usedMainBytes = 1_900_000_000L,
            ),
          emptyList(),
          null,
        ),
      loading = false,
      onRefresh = {},
      onSignOut = {},
    )
  }

  @JvmField
  val preview: @Composable () -> Unit = {
    Surface { previewContent() }
  }
}
