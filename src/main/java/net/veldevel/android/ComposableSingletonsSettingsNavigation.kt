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
    internal val `lambda$1133524060`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    /**
     * Title text of the node address section.
     */
    internal val `lambda$1552000763`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.node_address),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the node address section.
     */
    internal val `lambda$_935838940`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.node_address_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Title text of the connection method section.
     */
    internal val `lambda$640476145`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connection_method),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the connection method section.
     */
    internal val `lambda$1870491304`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connection_method_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Error text asking for Turquoise to be set up first.
     */
    internal val `lambda$_1198105908`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.turquoise_need_first),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Label of the Turquoise manage button.
     */
    internal val `lambda$_1331507692`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.turquoise_manage))
    }

    /**
     * Title text of the language section.
     */
    internal val `lambda$1321204581`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.language),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Title text of the font section.
     */
    internal val `lambda$929664043`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.font_title),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Explanatory note text of the font section.
     */
    internal val `lambda$2125415010`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.font_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * SettingsScreen with a no-op navigation callback.
     */
    internal val `lambda$1053424312`: @Composable () -> Unit = {
        SettingsScreen(
            onNavigate = {}
        )
    }

    /**
     * SettingsScreen content inside a Surface.
     */
    internal val `lambda$_481070669`: @Composable () -> Unit = {
        Surface(content = `lambda$1053424312`)
    }

    /**
     * SplitTunnelingScreen enabled, with no-op callbacks.
     */
    internal val `lambda$9969541`: @Composable () -> Unit = {
        SplitTunnelingScreen(true, {}, {})
    }

    /**
     * SplitTunnelingScreen content inside a Surface.
     */
    internal val `lambda$_1188855190`: @Composable () -> Unit = {
        Surface(content = `lambda$9969541`)
    }

    /**
     * LanguageScreen with no selection and a no-op callback.
     */
    internal val `lambda$1031046307`: @Composable () -> Unit = {
        LanguageScreen(
            selectedTag = "",
            onSelect = {}
        )
    }

    /**
     * LanguageScreen content inside a Surface.
     */
    internal val `lambda$_503448674`: @Composable () -> Unit = {
        Surface(content = `lambda$1031046307`)
    }

    /**
     * MethodScreen set to AUTO, with a no-op callback.
     */
    internal val `lambda$_1814302662`: @Composable () -> Unit = {
        MethodScreen(
            mode = ConnectionMethod.AUTO,
            onSave = {}
        )
    }

    /**
     * MethodScreen content inside a Surface.
     */
    internal val `lambda$_323163659`: @Composable () -> Unit = {
        Surface(content = `lambda$_1814302662`)
    }
}
