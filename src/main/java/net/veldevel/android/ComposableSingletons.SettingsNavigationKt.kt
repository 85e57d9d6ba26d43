/*
 * Holds reusable composable lambdas for the settings screens: a back-arrow icon, section titles
 * and notes for lazy lists, a button label, and content and preview pairs that render whole
 * screens with no-op callbacks. Each lambda is a val in a nested object, so it is built once when
 * the object initializes and the same instance is returned on every read. Each preview wraps its
 * matching content lambda in a Surface, and reads it only when the preview composes, not during
 * initialization.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.veldevel.android.vpn.ConnectionMethod

object SettingsSingletons {
    /**
     * Nested singleton whose properties are created on first access and never reassigned, so
     * callers always get the same lambda instances.
     */
    object SettingsNavigationKt {
        @get:JvmName("getLambda\$_384794480\$app")
        val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        }

        /**
         * Titles share headlineMedium, as do connectionMethodTitle, languageTitle and fontTitle.
         * The LazyItemScope receiver lets them be passed directly as list item content.
         */
        @get:JvmName("getLambda\$1552000763\$app")
        val nodeAddressTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.node_address), style = MaterialTheme.typography.headlineMedium)
        }

        /**
         * Notes use bodySmall in onSurfaceVariant to read as secondary text under a title,
         * matching connectionMethodNote and fontNote.
         */
        @get:JvmName("getLambda\$_935838940\$app")
        val nodeAddressNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.node_address_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        @get:JvmName("getLambda\$640476145\$app")
        val connectionMethodTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.connection_method), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getLambda\$1870491304\$app")
        val connectionMethodNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.connection_method_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        /**
         * The theme's error color and the larger bodyMedium style set this warning apart from the
         * muted notes.
         */
        @get:JvmName("getLambda\$_1198105908\$app")
        val turquoiseNeedFirst: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.turquoise_need_first), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        /**
         * The RowScope receiver fits row-laid-out slots such as a Material 3 Button's content.
         */
        @get:JvmName("getLambda\$_1331507692\$app")
        val turquoiseManageButtonText: @Composable (RowScope.() -> Unit) = {
            Text(stringResource(R.string.turquoise_manage))
        }

        @get:JvmName("getLambda\$1321204581\$app")
        val languageTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.language), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getLambda\$929664043\$app")
        val fontTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.font_title), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getLambda\$2125415010\$app")
        val fontNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.font_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        /**
         * Passes an empty onPageClick, so taps in the rendered screen do nothing.
         */
        @get:JvmName("getLambda\$1053424312\$app")
        val settingsScreenContent: @Composable (() -> Unit) = {
            SettingsScreen(onPageClick = {})
        }

        @get:JvmName("getLambda\$_481070669\$app")
        val settingsScreenPreview: @Composable (() -> Unit) = {
            Surface(content = settingsScreenContent)
        }

        /**
         * Passes true and two empty callbacks, so the screen shows one fixed state and ignores
         * input.
         */
        @get:JvmName("getLambda\$9969541\$app")
        val splitTunnelingScreenContent: @Composable (() -> Unit) = {
            SplitTunnelingScreen(true, {}, {})
        }

        @get:JvmName("getLambda\$_1188855190\$app")
        val splitTunnelingScreenPreview: @Composable (() -> Unit) = {
            Surface(content = splitTunnelingScreenContent)
        }

        @get:JvmName("getLambda\$1031046307\$app")
        val languageScreenContent: @Composable (() -> Unit) = {
            LanguageScreen("", {})
        }

        @get:JvmName("getLambda\$_503448674\$app")
        val languageScreenPreview: @Composable (() -> Unit) = {
            Surface(content = languageScreenContent)
        }

        /**
         * Passes ConnectionMethod.AUTO with an empty trailing lambda, so the screen renders
         * without reacting to choices.
         */
        @get:JvmName("getLambda\$_1814302662\$app")
        val methodScreenContent: @Composable (() -> Unit) = {
            MethodScreen(ConnectionMethod.AUTO) {}
        }

        @get:JvmName("getLambda\$_323163659\$app")
        val methodScreenPreview: @Composable (() -> Unit) = {
            Surface(content = methodScreenContent)
        }
    }
}
