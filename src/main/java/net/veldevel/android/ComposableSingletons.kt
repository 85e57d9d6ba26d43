/*
 * Holds fixed composable lambdas as values of one object, so each is built once and shared instead
 * of being recreated on every recomposition. Short row-scoped lambdas supply translated button
 * labels, one lambda draws an animated title from a string resource id, and three HomeScreen
 * renderings in different tunnel states are each wrapped by a Surface lambda that passes them in
 * as content.
 */
package net.veldevel.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelState

internal object `ComposableSingletons$HomeScreenKt` {
  /**
   * The Int is a string resource id taken as the animated content's target state, so changing the
   * id swaps the title with the enclosing animation.
   */
  internal val shownTitle: @Composable AnimatedContentScope.(Int) -> Unit = { titleRes ->
    Text(
      text = stringResource(titleRes),
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.headlineSmall,
    )
  }

  /**
   * The RowScope receiver lets these labels fill row-content slots such as a button's content.
   */
  internal val disconnectLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.disconnect)) }

  internal val manageServersLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.manage_servers)) }

  internal val removeServerLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.remove_server)) }

  internal val signInLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.sign_in)) }

  /**
   * Signed-out state with the default tunnel and no traffic; the empty callbacks make taps do
   * nothing.
   */
  internal val idlePreview: @Composable () -> Unit = {
    HomeScreen(
      state = AppState(
        signedIn = false,
      ),
      traffic = null,
      onConnect = {
      },
      onSelectTab = {
      },
      onSignIn = {
      },
    )
  }

  /**
   * Surface applies the theme's background and content colors behind the screen.
   */
  internal val idleSurface: @Composable () -> Unit = {
    Surface(content = idlePreview)
  }

  /**
   * Same signed-out screen, but with the tunnel in the STARTING phase.
   */
  internal val connectingPreview: @Composable () -> Unit = {
    HomeScreen(
      state = AppState(
        signedIn = false,
        tunnel = TunnelState(
          phase = TunnelPhase.STARTING,
        ),
      ),
      traffic = null,
      onConnect = {
      },
      onSelectTab = {
      },
      onSignIn = {
      },
    )
  }

  internal val connectingSurface: @Composable () -> Unit = {
    Surface(content = connectingPreview)
  }

  /**
   * CONNECTED phase, with traffic figures from previewTraffic instead of null.
   */
  internal val connectedPreview: @Composable () -> Unit = {
    HomeScreen(
      state = AppState(
        signedIn = false,
        tunnel = TunnelState(
          phase = TunnelPhase.CONNECTED,
        ),
      ),
      traffic = previewTraffic(),
      onConnect = {
      },
      onSelectTab = {
      },
      onSignIn = {
      },
    )
  }

  internal val connectedSurface: @Composable () -> Unit = {
    Surface(content = connectedPreview)
  }

  internal val blackoutUseLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.blackout_use)) }

  internal val blackoutOpenLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.blackout_open)) }
}
