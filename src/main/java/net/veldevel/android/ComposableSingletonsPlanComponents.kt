/*
 * Holds fixed composable lambdas that render the plan screen's row labels, two from string
 * resources and two as literal symbols. Each is a top-level value, so callers reuse one instance.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val addSangLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.add_sang))
}

internal val switchToFreeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.switch_to_free))
}

/**
 * Uses the Unicode minus sign, not an ASCII hyphen.
 */
internal val minusLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "−")
}

internal val plusLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "+")
}
