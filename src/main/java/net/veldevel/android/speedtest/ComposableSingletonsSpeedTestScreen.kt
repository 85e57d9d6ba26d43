/*
 * Holds composable lambdas in object-level vals, so each is created once when the object
 * initializes and the same instance is reused wherever the speed test screen passes it. The label
 * lambdas resolve their string resources only when composed, so the text follows the current
 * configuration and locale. The preview lambda builds a sample view state and renders the full
 * screen from it.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsSpeedTestScreen {
    internal val providerLabel: @Composable (() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_provider))
    }

    /**
     * The RowScope receiver matches the content slot type of material3 buttons, so these labels
     * can be passed directly as button content.
     */
    internal val detailsButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_details))
    }

    internal val historyButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_history))
    }

    internal val deleteButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_delete))
    }

    internal val clearButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_clear))
    }

    internal val currentButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_current))
    }

    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(net.veldevel.android.R.string.speed_test_cancel))
    }

    /**
     * Takes its content description from a string resource so accessibility services can announce
     * the locked state.
     */
    internal val lockIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.Lock,
            contentDescription = stringResource(net.veldevel.android.R.string.feature_locked),
        )
    }

    /**
     * The lone sample's phase and route match the view's phase and route.
     */
    val preview: @Composable (() -> Unit) = {
        val providers = listOf(SpeedProvider("Dallas", "https://example.net", "dallas"), SpeedProvider.cloudflare)
        SpeedTestScreen(
            SpeedTestView(
                providers = providers,
                quota = SpeedQuota(2, 3, 0L),
                running = true,
                phase = "download",
                route = "tunnel",
                samples =
                    listOf(
                        SpeedSample("download", 1.0, 86.2, "tunnel"),
                    ),
            ),
        )
    }
}
