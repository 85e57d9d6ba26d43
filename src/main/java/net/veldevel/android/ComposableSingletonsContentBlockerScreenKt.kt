/*
 * Holds composable lambdas that are built once as fields of a single object, so a screen can pass
 * the same instance as slot content each time it composes. The content includes titles, button
 * labels, field labels, secondary notes and a delete icon. Each lambda reads its text from string
 * resources when it is composed, so the text follows the current configuration. The receiver type
 * (LazyItemScope, RowScope or none) fixes which kind of slot each lambda can fill. The last pair
 * renders a content blocker screen for previews.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.Policy

/**
 * Fields are initialized once, on first access to the object, and then shared by every caller.
 */
@Suppress("all") object `ComposableSingletons$ContentBlockerScreenKt` {

  internal val contentBlockingTitle:
      @Composable
      LazyItemScope.() -> Unit = { Text(
      text = stringResource(id = R.string.content_blocking),
      style = MaterialTheme.typography.headlineMedium) }

  /**
   * The notes use onSurfaceVariant with bodySmall so they read as secondary text next to the list
   * titles.
   */
  internal val filterUpdatesNote: @Composable
      LazyItemScope.() -> Unit = { Text(
      text = stringResource(id = R.string.content_filter_updates),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall) }

  internal val cancelLabel:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.cancel)) }

  internal val enableFilterLabel:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.enable_filter)
      ) }

  /**
   * Has no receiver, so it can fill slots typed as a plain () -> Unit.
   */
  internal val malwareConfirmBody:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.malware_confirm_body)) }

  internal val allowDomainLabel:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.allow_domain)
      ) }

  internal val adFilterLimitsNote: @Composable
      LazyItemScope.() -> Unit = { Text(text = stringResource(id = R.string.ad_filter_limits),
      color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
      ) }

  internal val allowedDomainFieldLabel:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.allowed_domain)) }

  internal val chooseExemptAppsLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.filter_exempt_choose))
      }

  /**
   * The icon has no visible text, so contentDescription gives screen readers a label for the
   * remove action.
   */
  internal val removeExceptionIcon:
      @Composable
      () -> Unit = @Composable {
      Icon(
          imageVector = Icons.Default.Delete,
          contentDescription = stringResource(id = R.string.remove_exception)
      )
  }

  internal val exemptAppsDoneLabel:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.filter_exempt_done))
      }

  internal val blockedDomainFieldLabel:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.blocked_domain)) }

  internal val searchAppsLabel:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.search_apps)) }

  /** The sample content blocker screen wrapped in a default [Surface]. */
  internal val contentBlockPreview:
      @Composable
      () -> Unit = @Composable {
      // The field is read when this lambda runs, not when it is built, so it is already set even
      // though it is declared further down.
      Surface(content = contentBlockPreviewContent)
      }

  /**
   * Uses a Policy with automatic set to true, and every callback ignores its arguments, so the
   * preview shows the layout without acting on anything.
   */
  internal val contentBlockPreviewContent: @Composable
      () -> Unit = {
  ContentBlockScreen(policy = Policy(automatic = true), onProfile = { _: ContentFilter,
      _: Boolean -> }, onPassword = {}, onKeyguard = {}, onSearch = {}, onBack = {}) }

  internal val addDomainLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.add_domain))
      }

  internal val exemptAppsTitle:
      @Composable
      () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.filter_exempt_apps))
      }
}
