/*
 * Holds composable lambdas as top-level values, so each is built once and the same instance is
 * handed to lists, buttons, cards and surfaces on every use. The privacy card and the preview
 * nest: privacyCardItem passes privacyCardContent to Card, and the preview surface passes
 * protectionScreenPreviewContent to Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.Policy

internal val protectionHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(R.string.protection_title)
}

internal val vpnSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.vpn_settings))
}

/**
 * The padding and the 8 dp spacing sit on an inner Column, since Card's ColumnScope content gets
 * neither on its own.
 */
internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.privacy_body), color = Muted)
    }
}

internal val privacyCardItem: @Composable LazyItemScope.() -> Unit = {
    Card(content = privacyCardContent)
}

/**
 * The preview sets the kill switch to OFF, and any other Policy parameters keep their defaults.
 */
internal val protectionScreenPreviewContent: @Composable () -> Unit = {
    ProtectionScreen(Policy(killSwitch = KillSwitchMode.OFF))
}

internal val protectionScreenPreviewSurface: @Composable () -> Unit = {
    Surface(content = protectionScreenPreviewContent)
}
