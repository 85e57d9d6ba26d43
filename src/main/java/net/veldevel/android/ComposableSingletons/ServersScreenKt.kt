/*
 * Stores one composable lambda that shows the localized no-servers message as an item inside a
 * lazy list.
 */
package net.veldevel.android.ComposableSingletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.veldevel.android.R

object ServersScreenKt {
    val noServersText: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.no_servers_available))
    }
}
