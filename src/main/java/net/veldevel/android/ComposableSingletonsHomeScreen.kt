/*
 * Holds the home screen's composable lambdas as values of one object, so they are built once and
 * reused on each call. The label lambdas show a string resource as button content in a RowScope.
 * The preview lambdas call HomeScreen with a fixed AppState and no-op callbacks, and each surface
 * lambda wraps its matching preview in a Material Surface.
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

/**
 * Composable lambdas of the home screen, each held as a single shared instance.
 */
internal object ComposableSingletonsHomeScreen {

    /**
     * Runs inside AnimatedContentScope, so the Int is the animated target state; it must be a
     * valid string resource id, or stringResource throws.
     */
    internal val shownTitle: @Composable() (AnimatedContentScope.(title: Int) -> Unit) =
        { title: Int ->
            Text(
                text = stringResource(title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * The RowScope receiver lets these labels fill a Button's content slot.
     */
    internal val disconnectLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.disconnect)) }

    internal val manageServersLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.manage_servers)) }

    internal val removeServerLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.remove_server)) }

    internal val signInLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.sign_in)) }

    /**
     * Uses the default AppState with null traffic, so HomeScreen gets no traffic figures.
     */
    internal val idlePreview: @Composable() (() -> Unit) = {
        HomeScreen(
            state = AppState(),
            traffic = null,
            onConnect = {},
            onImport = {},
            onDelete = {},
        )
    }

    /**
     * Surface supplies the theme's surface background and content color, which the bare preview
     * lacks.
     */
    internal val idleSurface: @Composable() (() -> Unit) = {
        Surface { idlePreview() }
    }

    /**
     * Tunnel phase STARTING, with traffic still null.
     */
    internal val connectingPreview: @Composable() (() -> Unit) = {
        HomeScreen(
            state = AppState(connection = TunnelState(TunnelPhase.STARTING)),
            traffic = null,
            onConnect = {},
            onImport = {},
            onDelete = {},
        )
    }

    internal val connectingSurface: @Composable() (() -> Unit) = {
        Surface { connectingPreview() }
    }

    /**
     * This is the only preview that passes traffic, taken from previewTraffic().
     */
    internal val connectedPreview: @Composable() (() -> Unit) = {
        HomeScreen(
            state = AppState(connection = TunnelState(TunnelPhase.CONNECTED)),
            traffic = previewTraffic(),
            onConnect = {},
            onImport = {},
            onDelete = {},
        )
    }

    internal val connectedSurface: @Composable() (() -> Unit) = {
        Surface { connectedPreview() }
    }

    /**
     * These labels follow the same pattern, reading the blackout_use and blackout_open strings.
     */
    internal val blackoutUseLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.blackout_use)) }

    internal val blackoutOpenLabel: @Composable() (RowScope.() -> Unit) =
        { Text(stringResource(R.string.blackout_open)) }

}
