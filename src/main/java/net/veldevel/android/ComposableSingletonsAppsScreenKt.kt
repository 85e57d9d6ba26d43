package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import net.veldevel.policy.Route

/**
 * Each lambda captures nothing, so one shared instance serves every composition and its identity
 * stays stable between recompositions.
 */
internal object `ComposableSingletons$AppsScreenKt` {
    internal val `lambda$1020786698`: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.routing_title)
    }

    internal val `lambda$359291512`: @Composable () -> Unit = {
        Text(stringResource(R.string.search_apps))
    }

    /**
     * A null content description keeps this icon out of accessibility announcements.
     */
    internal val `lambda$697794682`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val `lambda$1637684602`: @Composable () -> Unit = {
        Text(stringResource(R.string.apps_installed_only))
    }

    internal val `lambda$1911968739`: @Composable () -> Unit = {
        Text(stringResource(R.string.apps_all))
    }

    internal val `lambda$503040144`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.apps_visibility),
            color = Muted,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$867656143`: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.loading_apps))
    }

    /**
     * Empty-list message, muted so it reads as a status rather than an app entry.
     */
    internal val `lambda$_1507050874`: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.no_apps), color = Muted)
    }

    // Preview content: the apps screen with a single sample app and no-op callbacks
    internal val `lambda$389659010`: @Composable () -> Unit = {
        AppsScreen(
            AppState(
                apps = listOf(InstalledApp("Browser", "org.example.browser")),
                loadingApps = false
            ),
            remember { { _, _, _ -> } },
            remember { {} }
        )
    }

    /**
     * Surface supplies the theme's background and content color, which the bare preview content
     * would otherwise lack.
     */
    internal val `lambda$_1898344195`: @Composable () -> Unit = {
        Surface(content = `lambda$389659010`)
    }
}
