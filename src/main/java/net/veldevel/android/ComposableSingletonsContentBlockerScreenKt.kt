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
 * Each lambda here captures no state, so one shared instance is handed to its slot every time and
 * Compose sees an unchanged reference on recomposition. RowScope entries fill row slots,
 * LazyItemScope entries are list items, and the plain ones are slot content.
 */
@Suppress("all") object `ComposableSingletons$ContentBlockerScreenKt` {

  internal val `lambda$-1283477471`:
      @Composable
      LazyItemScope.() -> Unit = { Text(
      text = stringResource(id = R.string.content_blocking),
      style = MaterialTheme.typography.headlineMedium) }

  internal val `lambda$641216088`: @Composable
      LazyItemScope.() -> Unit = { Text(
      text = stringResource(id = R.string.content_filter_updates),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall) }

  internal val `lambda$-179117311`:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.cancel)) }

  internal val `lambda$68850883`:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.enable_filter)
      ) }

  internal val `lambda$907637051`:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.malware_confirm_body)) }

  internal val `lambda$-1871719021`:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.allow_domain)
      ) }

  internal val `lambda$1410531932`: @Composable
      LazyItemScope.() -> Unit = { Text(text = stringResource(id = R.string.ad_filter_limits),
      color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
      ) }

  internal val `lambda$-292650917`:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.allowed_domain)) }

  internal val `lambda$-605648236`:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.filter_exempt_choose))
      }

  /**
   * The icon shows no visible text, so the content description is the only label screen readers
   * announce for removal.
   */
  internal val `lambda$-1323308070`:
      @Composable
      () -> Unit = @Composable {
      Icon(
          imageVector = Icons.Default.Delete,
          contentDescription = stringResource(id = R.string.remove_exception)
      )
  }

  internal val `lambda$-2047853055`:
      @Composable
      RowScope.() -> Unit = @Composable { Text(text = stringResource(id = R.string.filter_exempt_done))
      }

  internal val `lambda$-2055476643`:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.blocked_domain)) }

  internal val `lambda$1355258345`:
      @Composable
      () -> Unit = @Composable { Text(text = stringResource(id = R.string.search_apps)) }

  /** The sample content blocker screen wrapped in a default [Surface]. */
  internal val `lambda$1841413407`:
      @Composable
      () -> Unit = @Composable {
      // The referenced field is read when this lambda runs, not when the object initializes, so
      // declaring it further down still works.
      Surface(content = `lambda$2012573988`)
      }

  /**
   * Sample screen with an automatic policy; every callback is a no-op, so taps change nothing.
   */
  internal val `lambda$2012573988`: @Composable
      () -> Unit = {
  ContentBlockScreen(policy = Policy(automatic = true), onProfile = { _: ContentFilter,
      _: Boolean -> }, onPassword = {}, onKeyguard = {}, onSearch = {}, onBack = {}) }

  internal val `lambda$660422549`:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.add_domain))
      }

  internal val `lambda$564395482`:
      @Composable
      () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.filter_exempt_apps))
      }
}
