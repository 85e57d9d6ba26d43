package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared composable lambdas used by the account flow.
 */
object `ComposableSingletons$AccountFlowKt` {
    /**
     * One shared instance; the label is resolved from resources, so it follows the current locale.
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }
}
