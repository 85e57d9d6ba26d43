/*
 * Renders the home screen as one scrolling list: a status panel for the tunnel phase with the main
 * button, optional traffic and connection-trace cards, signed-in tiles for devices, connection
 * method and node address, a server card and a rule count. Data comes in from AppState, the
 * traffic snapshot and the flows on TunnelRuntime, and every user action leaves through a callback
 * parameter. The screen keeps only a little state of its own: the routing-sheet flag and the
 * device-count polling state. A launched effect keyed on sign-in and connection polls the device
 * count. After a connect or disconnect, it holds the shown number in the expected direction until
 * the server reports the change.
 */
package net.veldevel.android

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.ensureActive
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.TrafficSnapshot
import net.veldevel.policy.throughDns

/**
 * Every callback defaults to a no-op and deviceCount defaults to returning null. A caller that
 * passes nothing gets a device tile that shows a dash, and tiles and banner buttons that do
 * nothing. The opt-in covers the experimental bottom sheet API used below.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(state: AppState, traffic: TrafficSnapshot?, onImport: () -> Unit, onDelete: () -> Unit, onConnect: () -> Unit, onStop: () -> Unit = {}, onServers: () -> Unit = {}, trace: net.veldevel.android.vpn.ConnectTrace? = null, deviceCount: suspend () -> net.veldevel.android.account.DeviceCount? = { null },
         onDevices: () -> Unit = {}, onMethod: () -> Unit = {}, onNodeIp: () -> Unit = {}, onUseTurquoise: () -> Unit = {}, onOpenTurquoise: () -> Unit = {}, onRouting: (IndirectMode, String) -> Unit = { _, _ -> },
        serverList: net.veldevel.android.servers.ServerListState = net.veldevel.android.servers.ServerListState(),
        onFavourite: (String) -> Unit = {},
        onSubscriptionRequired: () -> Unit = {},
) {
    val context = LocalContext.current
    // Whether the indirect-routing sheet is open.
    val routing = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Not remembered, so the stored mode and method are read again each time HomeScreen
    // recomposes.
    val mode = net.veldevel.android.vpn.ConnectionMethod.indirectMode(context)
    // A method whose way is null counts as routable, so routedOk is true; only a way whose
    // throughDns is true turns it false.
    val method = net.veldevel.android.vpn.ConnectionMethod.current(context)
    // Indirect routing is offered unless the chosen way goes through DNS.
    val routedOk = method.way?.throughDns?.not() ?: true
    // The sheet is composed only while the flag is set and an account exists; dismissing it clears
    // the flag.
    if (routing.value && state.account != null) {
        // skipPartiallyExpanded makes the sheet open straight to full expansion instead of
        // stopping at a partial height.
        val sheet = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        androidx.compose.material3.ModalBottomSheet(onDismissRequest = { routing.value = false }, sheetState = sheet) {
            // The content fills the width and 85 percent of the sheet's height, pinned to the top
            // start corner.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The routing screen gets the caller's own onRouting, onFavourite and
                // onSubscriptionRequired, so choices made in the sheet go straight out to the
                // caller.
                IndirectRoutingScreen(state, onRouting, serverList, onFavourite, onSubscriptionRequired)
            }
        }
    }
    // Device count, refreshed while the screen is open and signed in.
    val counts = remember { androidx.compose.runtime.mutableStateOf<net.veldevel.android.account.DeviceCount?>(null) }
    val signedIn = state.account != null
    // Only the CONNECTED phase counts here; STARTING and GUARDED count as not connected for the
    // border, the traffic card, the tiles' live method and the polling key.
    val connected = state.connection.phase == net.veldevel.android.vpn.TunnelPhase.CONNECTED
    // The border fades to mint while connected, over seven hundred milliseconds.
    val borderColor by animateColorAsState(
        targetValue = if (connected) connectedMint.copy(alpha = 0.3f) else androidx.compose.ui.graphics.Color.Transparent,
        animationSpec = androidx.compose.animation.core.tween(700),
        label = "connectedBorder",
    )

    // Device count refreshes at once and over the next nineteen seconds,
    // then every fifteen seconds. The last seen connected state and the
    // count expected after a flip keep the number from moving the wrong way.
    val lastConnected = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Boolean?>(null) }
    // Holds the promise after a flip. The first value is the new connected state and the second is
    // the signed-in count seen just before the flip. Null means the server count is shown as it
    // is.
    val expected = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Pair<Boolean, Int>?>(null) }
    // Keyed on signedIn and connected, so each sign-in change or connection flip cancels the
    // running poll and starts a fresh burst. Leaving the composition cancels it too.
    androidx.compose.runtime.LaunchedEffect(signedIn, connected) {
        // While signed out nothing is polled, and the last count stays in counts untouched.
        if (!signedIn) return@LaunchedEffect
        // On a flip, hold the card on the promise until the count agrees.
        val before = counts.value?.signedIn
        // A promise is set only on a real flip with a known count. On the first run lastConnected
        // is null, so nothing is promised. Example: connected goes false to true while the count
        // is 2, so expected becomes (true, 2).
        if (lastConnected.value != null && lastConnected.value != connected && before != null) {
            expected.value = connected to before
        }
        // Recorded after the check so that the next run compares against this state.
        lastConnected.value = connected

        // The delays add up, so fetches happen at about 0, 2, 5, 9 and 19 seconds after the effect
        // starts.
        val pauses = listOf(0L, 2_000L, 3_000L, 4_000L, 10_000L)
        for (pause in pauses) {
            kotlinx.coroutines.delay(pause)
            // A thrown error or a null result becomes null here, and the next line then keeps the
            // previous count.
            val fetched = runCatching { deviceCount() }.getOrNull()
            // runCatching also catches this coroutine's cancellation. ensureActive rethrows it, so
            // a cancelled run does not write a count or touch the promise.
            ensureActive()
            counts.value = fetched ?: counts.value
            val e = expected.value
            val n = counts.value?.signedIn
            // The promise ends once the server count moves past the pre-flip value in the promised
            // direction. With (true, 2), a fetched 3 clears it and a fetched 2 keeps it. With
            // (false, 3), a fetched 2 clears it.
            if (e != null && n != null && (if (e.first) n > e.second else n < e.second)) {
                expected.value = null
            }
        }
        // After the burst the promise is dropped whether or not the server agreed, so the tile
        // falls back to the raw count.
        expected.value = null
        // The slow tick after that corrects anything missed.
        while (true) {
            kotlinx.coroutines.delay(15_000)
            // Same rule as in the burst: a failed or null fetch keeps the last count.
            counts.value = runCatching { deviceCount() }.getOrNull() ?: counts.value
        }
    }
    // Items below are added only when their condition holds at composition time, so the list's
    // length changes with connection, trace and account state.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
                    // Both runtime flows are collected inside this item's content, and their
                    // latest values feed the way and presence lines below.
                    val activeWay by net.veldevel.android.vpn.TunnelRuntime.way.collectAsState()
                    val presence by net.veldevel.android.vpn.TunnelRuntime.presence.collectAsState()
                    // The gradient and the animated border share the same 28 dp rounded shape, so
                    // the border follows the background's edge.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(Color(0xFF1B3158), panel)), RoundedCornerShape(28.dp))
                            .border(1.dp, borderColor, RoundedCornerShape(28.dp))
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // While the app is preparing, the panel shows STARTING whatever the tunnel
                        // reports. That also disables the main button and the routing button
                        // below.
                        val phase = if (state.preparing) net.veldevel.android.vpn.TunnelPhase.STARTING else state.connection.phase
                        ConnectingStone(phase)
                        // The animation is keyed on the resolved string id, so it runs only when
                        // the headline text changes. One example is GUARDED switching between the
                        // full and partial text when the kill switch mode changes.
                        androidx.compose.animation.AnimatedContent(
                            targetState = when (phase) {
                                net.veldevel.android.vpn.TunnelPhase.CONNECTED -> R.string.vpn_connected
                                net.veldevel.android.vpn.TunnelPhase.STARTING -> R.string.vpn_starting
                                // Guarded says what the kill switch actually blocks.
                                net.veldevel.android.vpn.TunnelPhase.GUARDED ->
                                    if ((state.appliedPolicy ?: state.policy).killSwitch == net.veldevel.policy.KillSwitchMode.BLOCK_ALL)
                                        R.string.vpn_guarded else R.string.vpn_guarded_partial
                                net.veldevel.android.vpn.TunnelPhase.REVOKED -> R.string.vpn_revoked
                                else -> R.string.not_connected
                            },
                            transitionSpec = {
                                (fadeIn(tween(260, 90)) + slideInVertically(tween(320, easing = Motion.soft), initialOffsetY = { it / 3 })) togetherWith
                                        fadeOut(tween(120))
                            },
                            label = "phaseTitle",
                        ) { textId ->
                            androidx.compose.material3.Text(stringResource(textId), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        }
                        // The applied policy wins over the configured one, so once a policy has
                        // been applied the body describes that policy's kill switch.
                        val policy = state.appliedPolicy ?: state.policy
                        Text(
                            stringResource(
                                when (phase) {
                                    net.veldevel.android.vpn.TunnelPhase.CONNECTED -> R.string.vpn_connected_body
                                    net.veldevel.android.vpn.TunnelPhase.STARTING -> R.string.vpn_starting_body
                                    // Each of the four kill switch modes has its own body text;
                                    // OFF reuses the hint string for that mode.
                                    net.veldevel.android.vpn.TunnelPhase.GUARDED -> when (policy.killSwitch) {
                                        net.veldevel.policy.KillSwitchMode.BLOCK_ALL -> R.string.vpn_guarded_body
                                        net.veldevel.policy.KillSwitchMode.SENSITIVE_ONLY -> R.string.vpn_guarded_body_sensitive
                                        net.veldevel.policy.KillSwitchMode.DIRECT_ONLY -> R.string.vpn_guarded_body_direct
                                        net.veldevel.policy.KillSwitchMode.OFF -> R.string.kill_mode_off_hint
                                    }
                                    else -> R.string.no_protection
                                }
                            ),
                            color = muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Shown only when an organisation policy is present, with its org value in
                        // the note.
                        state.orgPolicy?.let { org ->
                            Text(stringResource(R.string.org_policy_note, org.org), color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The active way is shown only while CONNECTED; in any other phase a value
                        // left in the runtime flow is ignored.
                        val way = activeWay?.takeIf { phase == net.veldevel.android.vpn.TunnelPhase.CONNECTED }
                        if (way != null) {
                            val wayName = stringResource(net.veldevel.android.vpn.ConnectionMethod.of(way.way).title)
                            Text(
                                when {
                                    // A relay takes precedence over the automatic flag, so an
                                    // automatic relayed path shows the relay text with the relay
                                    // and its multiplier.
                                    way.relay != null -> stringResource(R.string.indirect_in_use, wayName, way.relay, way.multiplier.toString())
                                    way.automatic -> stringResource(R.string.method_in_use_auto, wayName)
                                    else -> stringResource(R.string.method_in_use, wayName)
                                },
                                color = blue,
                                style = MaterialTheme.typography.labelLarge,
                                // Tapping a relayed path opens the routing sheet.
                                modifier = if (way.relay != null && routedOk) Modifier.clickable { routing.value = true }.padding(8.dp) else Modifier,
                            )
                        }
                        // Hidden when DNS is the chosen way, and while a relayed
                        // path is already shown above.
                        if (routedOk && !(phase == net.veldevel.android.vpn.TunnelPhase.CONNECTED && activeWay?.relay != null)) {
                        // Shown only when the selected server has isEnterprise false. With no
                        // selected server the comparison is false, so the routing button is left
                        // out.
                        state.account?.let { account ->
                            if (account.selected?.isEnterprise == false) {
                                TextButton(
                                    onClick = { routing.value = true },
                                    enabled = phase != net.veldevel.android.vpn.TunnelPhase.STARTING && !state.preparing && !state.accountBusy,
                                ) {
                                    // The label joins the routing title and the indirect mode read
                                    // at the top of the function; each of the three modes maps to
                                    // its own string.
                                    Text(stringResource(R.string.indirect_routing) + " · " + stringResource(when (mode) {
                                        net.veldevel.policy.IndirectMode.OFF -> R.string.indirect_off
                                        net.veldevel.policy.IndirectMode.ALWAYS -> R.string.indirect_always
                                        net.veldevel.policy.IndirectMode.NEEDED -> R.string.indirect_needed
                                    }))
                                }
                            }
                        }
                        }
                        // Shown only while CONNECTED and with a positive until. until is
                        // multiplied by 1000 for java.util.Date, which takes milliseconds, so it
                        // is held in seconds.
                        val pres = presence?.takeIf { phase == net.veldevel.android.vpn.TunnelPhase.CONNECTED && it.until > 0L }
                        if (pres != null) {
                            // Formatted as a short time for the default locale. A presence error
                            // switches the text to the retrying string and the colour to the
                            // theme's error colour.
                            val until = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                                .format(java.util.Date(pres.until * 1000))
                            Text(
                                stringResource(if (pres.error == null) R.string.presence_confirmed else R.string.presence_retrying, until),
                                color = if (pres.error == null) blue else MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // The last error is shown only once the connection is no longer active.
                        if (!state.connection.active) state.connection.error?.let {
                            Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // The banner appears only when a blackout notice exists, and it gets the
                        // caller's two callbacks.
                        state.blackout?.let { BlackoutBanner(it, onUseTurquoise, onOpenTurquoise) }
                        // The button shrinks to ninety-six percent while pressed.
                        val stonePress = remember { MutableInteractionSource() }
                        // The interaction source is shared between the button and pressScale, so
                        // the scale follows the button's own press state.
                        Button(
                            onClick = onConnect,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).pressScale(stonePress, 0.96f),
                            // The button cannot act while the account is busy, while
                            // connecting, or without a usable server. Disconnecting
                            // is always allowed.
                            enabled = when {
                                // Checked first, so the button stays enabled to disconnect even
                                // while the account is busy.
                                phase == net.veldevel.android.vpn.TunnelPhase.CONNECTED -> true
                                phase == net.veldevel.android.vpn.TunnelPhase.STARTING || state.accountBusy -> false
                                // Without an account the button is enabled, and what a tap does is
                                // up to the caller's onConnect.
                                state.account == null -> true
                                else -> state.account?.selected?.ready == true ||
                                    (state.account?.noServerSelected == true && state.account?.user?.subscriptionActive == true)
                            },
                            contentPadding = PaddingValues(16.dp)
                            , interactionSource = stonePress
                        ) {
                            // GUARDED offers a retry label, and STARTING shows the starting text
                            // on the disabled button.
                            Text(
                                stringResource(
                                    when (phase) {
                                        net.veldevel.android.vpn.TunnelPhase.CONNECTED -> R.string.disconnect
                                        net.veldevel.android.vpn.TunnelPhase.STARTING -> R.string.vpn_starting
                                        net.veldevel.android.vpn.TunnelPhase.GUARDED -> R.string.retry_connection
                                        else -> R.string.connect
                                    }
                                )
                            )
                        }
                        // While the tunnel is active but not connected, offer a way to stop.
                        if (state.connection.active && phase != net.veldevel.android.vpn.TunnelPhase.CONNECTED) {
                            // Lets the user end a STARTING or GUARDED tunnel through onStop
                            // without waiting for it to connect.
                            TextButton(onClick = onStop) { Text(stringResource(R.string.dismiss_state)) }
                        }
                    }
                }
                // Shown only while CONNECTED and with a snapshot; a null snapshot hides the card
                // even when connected.
                if (connected && traffic != null) item {
                    TrafficCard(traffic)
                }
                // A trace with no steps is hidden like a missing one.
                if (trace != null && trace.steps.isNotEmpty()) item {
                    ConnectTraceCard(trace)
                }
                // These tiles exist only for a signed-in account, and the device tile reads counts
                // and expected from the effect above.
                if (state.account != null) item {
                    // The chosen connection method, read once.
                    val context = androidx.compose.ui.platform.LocalContext.current
                    // Remembered without a key, so this method keeps the value read when the item
                    // first composed, not the one read at the top of the function.
                    val method = remember { net.veldevel.android.vpn.ConnectionMethod.current(context) }
                    val activeWay by net.veldevel.android.vpn.TunnelRuntime.way.collectAsState()
                    // What the device is actually running, rather than the
                    // last choice it was made to follow.
                    val live = if (connected) activeWay else null
                    // Example: while connected with a runtime way, the tile shows that way's
                    // title; when disconnected, it shows the stored method.
                    val resolved = live?.let { net.veldevel.android.vpn.ConnectionMethod.of(it.way) } ?: method
                    val status = stringResource(resolved.title)
                    val caption = stringResource(
                        when {
                            // The caption says not connected when there is no live way, automatic
                            // when the runtime chose it, and chosen otherwise.
                            live == null -> R.string.home_method_not_connected
                            live.automatic -> R.string.method_auto
                            else -> R.string.home_method_chosen
                        }
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // After a flip the count shows the expected change
                            // until the server agrees. It never dips below one
                            // while connected.
                            val base = counts.value?.let { c ->
                                val online = c.signedIn ?: 0
                                val e = expected.value
                                // A null signedIn counts as 0. Example: after connecting with
                                // expected (true, 2), an online 2 shows as 3 until the server
                                // reports more. After disconnecting with (false, 3), an online 3
                                // shows as 2, and maxOf stops it below zero.
                                val shown = when {
                                    e == null -> online
                                    e.first -> maxOf(online, e.second + 1)
                                    else -> minOf(online, maxOf(0, e.second - 1))
                                }
                                // While connected the number never shows below one, so a server
                                // count of 0 with no promise shows 1.
                                val floor = if (connected) maxOf(shown, 1) else shown
                                // A null limit selects the unlimited string, which carries only
                                // the number.
                                c.limit?.let { androidx.compose.ui.res.stringResource(R.string.devices_of, floor, it) }
                                    ?: androidx.compose.ui.res.stringResource(R.string.devices_of_unlimited, floor)
                            }
                            // Until the first fetch returns a count, the tile value is a dash.
                            HomeTile(
                                stringResource(R.string.home_devices_title),
                                base ?: "–",
                                stringResource(R.string.home_devices_hint),
                                onDevices,
                                Modifier.weight(1f),
                            )
                            // Both tiles take weight 1f, so they split the row equally; the node
                            // address tile below spans the full width.
                            HomeTile(
                                stringResource(R.string.home_method_title),
                                status,
                                caption,
                                onMethod,
                                Modifier.weight(1f),
                            )
                        }
                        HomeTile(
                            stringResource(R.string.node_address),
                            stringResource(
                                when (state.policy.nodeIpMode) {
                                    net.veldevel.policy.NodeIpMode.IPV6 -> R.string.node_ip_ipv6
                                    net.veldevel.policy.NodeIpMode.FALLBACK -> R.string.node_ip_fallback
                                    net.veldevel.policy.NodeIpMode.IPV4 -> R.string.node_ip_ipv4
                                }
                            ),
                            stringResource(R.string.node_address_home_hint),
                            onNodeIp,
                            Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Server card: the account's selected server, or the imported profile.
                item {
                    // The account branch's let returns Unit, not null, so the profile card after
                    // the elvis composes only when there is no account.
                    state.account?.let { ac ->
                        Card(shape = RoundedCornerShape(24.dp)) {
                            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                                Text(stringResource(R.string.selected_server), color = blue)
                                // noServerSelected wins over the selected server's name. With
                                // neither, the no_server string is shown.
                                Text(if (ac.noServerSelected) stringResource(R.string.no_server_name) else ac.selected?.name ?: stringResource(R.string.no_server), style = MaterialTheme.typography.titleLarge)
                                ac.selected?.let { LtrText(it.host, color = muted) }
                                FilledTonalButton(onClick = onServers, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Filled.List, null, modifier = Modifier.size(18.dp)); Text(stringResource(R.string.manage_servers), modifier = Modifier.padding(start = 8.dp)) }
                            }
                        }
                    } ?: Card(shape = RoundedCornerShape(24.dp)) {
                        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                            Text(stringResource(R.string.server), color = blue, style = MaterialTheme.typography.labelLarge)
                            Text(state.profile?.name ?: stringResource(R.string.no_server), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            // With a profile, the card shows its server address plus fixed
                            // transport and security labels; without one, it shows a hint.
                            state.profile?.let {
                                LtrText(it.server, color = muted)
                                LtrText(stringResource(R.string.transport), color = muted)
                                Text(stringResource(R.string.security_label), color = muted, style = MaterialTheme.typography.bodySmall)
                            } ?: Text(stringResource(R.string.server_hint), color = muted)
                            // Import is disabled while loading, and the label switches to replace
                            // once a profile exists.
                            FilledTonalButton(onClick = onImport, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) { Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp)); Text(stringResource(if (state.profile == null) R.string.import_server else R.string.replace_server), modifier = Modifier.padding(start = 8.dp)) }
                            // Delete is offered only when there is a profile to delete.
                            if (state.profile != null) TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
                            TextButton(onClick = onServers) { Text(stringResource(R.string.manage_servers)) }
                        }
                    }
                }
                // Counts come from the configured policy's apps and ips lists, not from the
                // applied policy.
                item { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { Text(stringResource(R.string.readiness_title), style = MaterialTheme.typography.titleMedium); Text(stringResource(R.string.rules_count, state.policy.apps.size, state.policy.ips.size), color = blue) } }
            }
        }

/**
 * Each preview renders the theme with empty content, so it shows none of the screen's elements.
 */
@Composable
@Preview
private fun HomePreview() = SangTheme {}

@Composable
@Preview
private fun ConnectingPreview() = SangTheme {}

@Composable
@Preview
private fun ConnectedPreview() = SangTheme {}

// A summary tile: a title, one value, a line of detail, and a chevron
// saying it opens something.
@Composable
private fun HomeTile(title: String, value: String, detail: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // onClick on the card makes the whole tile one tap target for the callback.
    Card(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(20.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title takes the remaining width, so the chevron sits at the end of the row.
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = muted)
                NavigationChevron()
            }
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(detail, color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows a card whose text and button depend on notice.turquoise. "ok" puts notice.through into the
 * text and offers the filled use button. "failed" shows text with no button. Any other value shows
 * the none text and the outlined open button.
 */
@Composable
private fun BlackoutBanner(notice: BlackoutNotice, onUse: () -> Unit, onOpen: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.blackout_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                when (notice.turquoise) {
                    "ok" -> stringResource(R.string.blackout_ok, notice.through)
                    "failed" -> stringResource(R.string.blackout_failed)
                    else -> stringResource(R.string.blackout_none)
                },
                style = MaterialTheme.typography.bodySmall,
            )
            if (notice.turquoise == "ok") Button(onClick = onUse) { Text(stringResource(R.string.blackout_use)) }
            else if (notice.turquoise != "failed") OutlinedButton(onClick = onOpen) { Text(stringResource(R.string.indirect_open)) }
        }
    }
}
