/*
 * Keeps composable lambdas for the allowance cards as shared single instances: an empty column
 * slot and a sample rendering of PlansSection. The sample builds an account session whose user
 * belongs to one enterprise and places PlansSection in a padded box. The public lambda wraps that
 * private content in a Surface, so it draws on the theme's surface color.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.collections.emptyList

import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.account.EnterpriseMembership

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAllowanceCards {
  @JvmField
  val emptyColumn: @Composable ColumnScope.() -> Unit = {
    // Intentionally renders nothing.
  }

  private val plansSectionPreviewContent: @Composable () -> Unit = {
    Box(
      modifier = Modifier.padding(16.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      // The pool figures agree with each other: 100,000,000,000 assigned minus 90,000,000,000 used
      // gives the 10,000,000,000 listed as available. The user's 3,000,000,000 used is
      // 1,100,000,000 above the 1,900,000,000 main figure.
      val enterpriseAccount =
        AccountSession(
          serverUrl = "",
          cachedAtMs = Long.MAX_VALUE,
          user =
            AccountUser(
              userId = "preview",
              email = "preview",
              domain = "",
              defaultQuotaBytes = 40L,
              quotaBytes = 10_000_000_000L,
              usedBytes = 3_000_000_000L,
              usedMainBytes = 1_900_000_000L,
              enterpriseMemberships =
                listOf(
                  EnterpriseMembership(
                    slug = "acme",
                    displayName = "Acme",
                    isAdmin = true,
                    enterpriseUsedBytes = 1_900_000_000L,
                    enterprisePerUserQuotaBytes = 40_000_000_000L,
                    enterprisePerUserExternalBytes = 12_000_000_000L,
                    enterprisePoolQuotaBytes = 10_000_000_000L,
                    enterprisePoolAssignedBytes = 100_000_000_000L,
                    enterprisePoolUsedBytes = 90_000_000_000L,
                    enterprisePoolAvailableBytes = 10_000_000_000L,
                  ),
                ),
            ),
          emptyList(),
          null,
        )
      // The empty callbacks mean that choosing a plan or opening storage does nothing here.
      PlansSection(session = enterpriseAccount, onSelectPlan = {}, onOpenStorage = {})
    }
  }

  @JvmField
  val plansSectionPreview: @Composable () -> Unit = {
    Surface { plansSectionPreviewContent() }
  }
}
