package net.veldevel.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Not named ComposableSingletons$CoinComponentsKt: the Compose compiler may generate that class for
// CoinComponents.kt.
internal object CoinComponentsSingletons {
    /**
     * Unlike the search icon, this one has a description, so screen readers announce the refresh
     * action.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, stringResource(R.string.refresh_servers))
    }
}
