package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds the composable lambdas of the sign-up screen that capture nothing, so each is created once.
 */
@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$SignUpScreenKt` {
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$_1500880639`: @Composable RowScope.() -> Unit =
        @Composable {
            // Resolved during composition, so the text follows the current locale.
            androidx.compose.material3.Text(stringResource(R.string.have_account_sign_in))
        }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1597560886`: @Composable () -> Unit =
        @Composable {
            // Both callbacks do nothing; this differs from the variant below only in the first
            // argument.
            SignUpScreen(false, { _, _, _ -> }, { })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$_874874319`: @Composable () -> Unit =
        @Composable {
            // The inner lambda is read when this one runs, so declaration order does not matter.
            Surface(content = `lambda$1597560886`)
        }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$_1136724194`: @Composable () -> Unit =
        @Composable {
            SignUpScreen(true, { _, _, _ -> }, { })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$_1461428349`: @Composable () -> Unit =
        @Composable {
            Surface(content = `lambda$_1136724194`)
        }
}
