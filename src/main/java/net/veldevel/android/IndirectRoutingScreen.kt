/*
 * Renders the indirect routing settings: a header with the relay speed factor and a mode dropdown,
 * above a server list where the relay is picked. The mode and the relay live in local state,
 * seeded once from ConnectionMethod, and every change to either is reported together through
 * onChange. All controls lock while the app is preparing, the account is busy or the tunnel is
 * starting.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.IndirectMode

/**
 * The indirect routing screen.
 * Header (title, the speed factor hint, the mode picker) over the shared
 * server list, where the relay is picked.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun IndirectRoutingScreen(
    state: AppState,
    onChange: (IndirectMode, String) -> Unit,
    list: ServerListState = ServerListState(),
    onFavourite: (String) -> Unit = {},
    onSubscriptionRequired: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember has no keys, so the stored mode is read only on first composition; later changes to
    // the stored value don't reach this state.
    var mode by remember { mutableStateOf(ConnectionMethod.indirectMode(context)) }
    // Holds the chosen relay server id; the clear action stores an empty string here.
    var relay by remember { mutableStateOf(ConnectionMethod.relay(context)) }
    var modeMenu by remember { mutableStateOf(false) }
    // This list fixes the order of the dropdown entries.
    val modes = listOf(IndirectMode.ALWAYS, IndirectMode.NEEDED, IndirectMode.OFF)

    // The live tunnel's factor wins while connected through a relay; otherwise the account's value.
    val way = TunnelRuntime.way.collectAsState().value
    // Used only when neither a live relay tunnel nor the account supplies a factor.
    val fallback = 1.5
    // A connected tunnel with a relay and multiplier 2.0 shows 2.0. When disconnected, the
    // account's indirectMultiplier is shown, such as 1.2. Without an account value, 1.5 is shown.
    val factor = way?.multiplier
        ?.takeIf { state.connection.phase == TunnelPhase.CONNECTED && way?.relay != null }
        ?: state.account?.user?.indirectMultiplier ?: fallback
    // This uses the default locale and at most three fraction digits, so 1.23456 shows as 1.235 in
    // an English locale.
    val numberFormat = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 3 }
    // The menu, the field and the server list all read this one flag, so they lock together.
    val disabled = state.preparing || state.accountBusy ||
        state.connection.phase == TunnelPhase.STARTING

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.padding(24.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.indirect_routing),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                stringResource(R.string.indirect_routing_hint, numberFormat.format(factor)),
                style = MaterialTheme.typography.bodySmall,
            )
            // expanded is also gated by !disabled, so the menu can't open, or stay shown, while
            // the screen is locked, even if modeMenu is still true.
            ExposedDropdownMenuBox(
                expanded = modeMenu && !disabled,
                onExpandedChange = { modeMenu = it && !disabled },
            ) {
                // The read-only field only anchors the menu and shows the current label; typed
                // input is ignored.
                OutlinedTextField(
                    value = stringResource(indirectLabel(mode)),
                    onValueChange = {},
                    readOnly = true,
                    enabled = !disabled,
                    label = { Text(stringResource(R.string.indirect_routing)) },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = modeMenu && !disabled)
                    },
                    singleLine = true,
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = modeMenu && !disabled,
                    onDismissRequest = { modeMenu = false },
                ) {
                    modes.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(stringResource(indirectLabel(item))) },
                            onClick = {
                                modeMenu = false
                                if (mode != item) {
                                    // Reached only when the pick differs from the current mode, so
                                    // choosing the current mode again triggers no onChange.
                                    mode = item
                                    // The current relay is sent along, so the receiver always gets
                                    // the full pair of mode and relay.
                                    onChange(mode, relay)
                                }
                            },
                            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                        )
                    }
                }
            }
        }

        // Server list for picking the relay; the selected server and enterprise ones are left out.
        state.account?.let { account ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The session is a copy of the account without the currently selected server and
                // without enterprise servers. Its selectedId is replaced by relay, so the chosen
                // relay shows as selected. The list is marked filtered only while no relay is
                // chosen.
                ServersScreen(
                    session = account.with(
                        servers = account.servers.filter { it.id != account.selectedId &&
                            !it.isEnterprise },
                        selectedId = relay,
                    ),
                    busy = disabled,
                    active = state.connection.active,
                    onSelect = {
                        relay = it
                        onChange(mode, relay)
                    },
                    onRefresh = {},
                    list = list.copy(auto = relay.isEmpty()),
                    onFavourite = onFavourite,
                    onAuto = {
                        relay = ""
                        onChange(mode, relay)
                    },
                    relayMode = true,
                    onSubscriptionRequired = onSubscriptionRequired,
                )
            }
        }
    }
}

/**
 * The when is exhaustive over IndirectMode, so adding a mode won't compile until it gets a label
 * here.
 */
private fun indirectLabel(mode: IndirectMode) = when (mode) {
    IndirectMode.OFF -> R.string.indirect_off
    IndirectMode.ALWAYS -> R.string.indirect_always
    IndirectMode.NEEDED -> R.string.indirect_needed
}
