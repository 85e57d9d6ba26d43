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

/**
 * Composable singletons for the SettingsNavigation.kt file.
 */
object `ComposableSingletons$SettingsNavigationKt` {

    /**
     * Back arrow icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    /**
     * Title text of the node address section.
     */
    internal val nodeAddressTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.node_address),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the node address section.
     */
    internal val nodeAddressNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.node_address_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Title text of the connection method section.
     */
    internal val connectionMethodTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connection_method),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the connection method section.
     */
    internal val connectionMethodNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connection_method_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Error text asking for Turquoise to be set up first.
     */
    internal val turquoiseNeedFirst: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.turquoise_need_first),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Label of the Turquoise manage button.
     */
    internal val turquoiseManageButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.turquoise_manage))
    }

    /**
     * Title text of the language section.
     */
    internal val languageTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.language),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Title text of the font section.
     */
    internal val fontTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.font_title),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the font section.
     */
    internal val fontNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.font_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * SettingsScreen with a no-op navigation callback.
     */
    internal val settingsScreenContent: @Composable () -> Unit = {
        SettingsScreen(
            onNavigate = {}
        )
    }

    /**
     * SettingsScreen content inside a Surface.
     */
    internal val settingsScreenPreview: @Composable () -> Unit = {
        Surface(content = settingsScreenContent)
    }

    /**
     * SplitTunnelingScreen enabled, with no-op callbacks.
     */
    internal val splitTunnelingScreenContent: @Composable () -> Unit = {
        SplitTunnelingScreen(true, {}, {})
    }

    /**
     * SplitTunnelingScreen content inside a Surface.
     */
    internal val splitTunnelingScreenPreview: @Composable () -> Unit = {
        Surface(content = splitTunnelingScreenContent)
    }

    /**
     * LanguageScreen with no selection and a no-op callback.
     */
    internal val languageScreenContent: @Composable () -> Unit = {
        LanguageScreen(
            selectedTag = "",
            onSelect = {}
        )
    }

    /**
     * LanguageScreen content inside a Surface.
     */
    internal val languageScreenPreview: @Composable () -> Unit = {
        Surface(content = languageScreenContent)
    }

    /**
     * MethodScreen set to AUTO, with a no-op callback.
     */
    internal val methodScreenContent: @Composable () -> Unit = {
        MethodScreen(
            mode = ConnectionMethod.AUTO,
            onSave = {}
        )
    }

    /**
     * MethodScreen content inside a Surface.
     */
    internal val methodScreenPreview: @Composable () -> Unit = {
        Surface(content = methodScreenContent)
    }
}
