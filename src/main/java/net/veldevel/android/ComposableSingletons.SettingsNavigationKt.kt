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
        @get:JvmName("getBackIcon")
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
        @get:JvmName("getNodeAddressTitle")
        val nodeAddressTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.node_address), style = MaterialTheme.typography.headlineMedium)
        }

        /**
         * Notes use bodySmall in onSurfaceVariant to read as secondary text under a title,
         * matching connectionMethodNote and fontNote.
         */
        @get:JvmName("getNodeAddressNote")
        val nodeAddressNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.node_address_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        @get:JvmName("getConnectionMethodTitle")
        val connectionMethodTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.connection_method), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getConnectionMethodNote")
        val connectionMethodNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.connection_method_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        /**
         * The theme's error color and the larger bodyMedium style set this warning apart from the
         * muted notes.
         */
        @get:JvmName("getTurquoiseNeedFirst")
        val turquoiseNeedFirst: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.turquoise_need_first), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        /**
         * The RowScope receiver fits row-laid-out slots such as a Material 3 Button's content.
         */
        @get:JvmName("getTurquoiseManageButtonText")
        val turquoiseManageButtonText: @Composable (RowScope.() -> Unit) = {
            Text(stringResource(R.string.turquoise_manage))
        }

        @get:JvmName("getLanguageTitle")
        val languageTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.language), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getFontTitle")
        val fontTitle: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.font_title), style = MaterialTheme.typography.headlineMedium)
        }

        @get:JvmName("getFontNote")
        val fontNote: @Composable (LazyItemScope.() -> Unit) = {
            Text(stringResource(R.string.font_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        /**
         * Passes an empty onPageClick, so taps in the rendered screen do nothing.
         */
        @get:JvmName("getSettingsScreenContent")
        val settingsScreenContent: @Composable (() -> Unit) = {
            SettingsScreen(onPageClick = {})
        }

        @get:JvmName("getSettingsScreenPreview")
        val settingsScreenPreview: @Composable (() -> Unit) = {
            Surface(content = settingsScreenContent)
        }

        /**
         * Passes true and two empty callbacks, so the screen shows one fixed state and ignores
         * input.
         */
        @get:JvmName("getSplitTunnelingScreenContent")
        val splitTunnelingScreenContent: @Composable (() -> Unit) = {
            SplitTunnelingScreen(true, {}, {})
        }

        @get:JvmName("getSplitTunnelingScreenPreview")
        val splitTunnelingScreenPreview: @Composable (() -> Unit) = {
            Surface(content = splitTunnelingScreenContent)
        }

        @get:JvmName("getLanguageScreenContent")
        val languageScreenContent: @Composable (() -> Unit) = {
            LanguageScreen("", {})
        }

        @get:JvmName("getLanguageScreenPreview")
        val languageScreenPreview: @Composable (() -> Unit) = {
            Surface(content = languageScreenContent)
        }

        /**
         * Passes ConnectionMethod.AUTO with an empty trailing lambda, so the screen renders
         * without reacting to choices.
         */
        @get:JvmName("getMethodScreenContent")
        val methodScreenContent: @Composable (() -> Unit) = {
            MethodScreen(ConnectionMethod.AUTO) {}
        }

        @get:JvmName("getMethodScreenPreview")
        val methodScreenPreview: @Composable (() -> Unit) = {
            Surface(content = methodScreenContent)
        }
    }
}
