/*
 * Holds the fixed composable pieces of the protection screen: a lazy-list heading, a row label, a
 * privacy card and a preview. The LazyItemScope lambdas can be passed directly as lazy list items.
 * The privacy card is built in two layers, with privacyCardItem wrapping privacyCardContent in a
 * Card. The preview is built the same way, wrapping its content in a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.Policy

internal val protectionHeading: @Composable LazyItemScope.() -> Unit = @Composable {
    Heading(R.string.protection_title)
}

internal val vpnSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.vpn_settings))
}

/**
 * The padding sits inside the card, so the text is inset 20 dp from the card edge, and the title
 * and body are 8 dp apart.
 */
internal val privacyCardContent: @Composable ColumnScope.() -> Unit = @Composable {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
        Text(text = stringResource(R.string.privacy_body), color = muted)
    }
}

internal val privacyCardItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Passes the shared top-level lambda as content, so no new lambda is built for each item.
    Card(content = privacyCardContent)
}

// Preview content: a default policy with the kill switch limited to sensitive apps.
internal val protectionScreenPreviewContent: @Composable () -> Unit = @Composable {
    ProtectionScreen(
        Policy(
            killSwitchMode = KillSwitchMode.SENSITIVE_ONLY,
        ),
    )
}

internal val protectionScreenPreview: @Composable () -> Unit = @Composable {
    // The Surface gives the preview the theme's surface background and sets the content colour
    // that Text falls back to.
    Surface(content = protectionScreenPreviewContent)
}
