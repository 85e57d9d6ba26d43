/*
 * The Settings tab: a page stack over the SettingsPage entries. With no page the hub lists the
 * top-level pages; split tunnelling opens its own three rule pages. Back goes to the parent page,
 * or to the hub, and leaves the tab through onBack when the page was opened from Home. Policy
 * pages write through PolicyCommands; method, line speed, language and font write their own
 * stores. Leaving a rule page calls onRulesLeft, so the caller can offer to apply the changed
 * policy to a live tunnel. The connection method, node address, language and font pages live
 * here too, with their fixed titles and notes in SettingsSingletons.
 */
package net.veldevel.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import net.veldevel.android.location.MockLocationScreen
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.update.ReleaseRepository
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.ContinuityPrefs
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.LineSpeed
import net.veldevel.policy.NodeIpMode

/** Pages whose changes alter the policy; leaving one of them calls onRulesLeft. */
internal val RULE_PAGES = setOf(
    SettingsPage.SPLIT,
    SettingsPage.APPS,
    SettingsPage.IP,
    SettingsPage.DOMAINS,
    SettingsPage.PROTECTION,
    SettingsPage.NODE_IP,
    SettingsPage.CONTENT_BLOCKER,
)

/** Depth along the back chain, so PageTransition slides the right way: hub 0, pages 1, rules 2. */
private val settingsDepth: (SettingsPage?) -> Int = { page ->
    when {
        page == null -> 0
        page.parent == null -> 1
        else -> 2
    }
}

private val singletons = SettingsSingletons.SettingsNavigationKt

/**
 * [initialPage] opens a page directly (Home's method and node-address tiles); null shows the hub.
 * [onBack] leaves the tab; [onRouting], [serverList], [onFavourite] and [onSubscriptionRequired]
 * serve the indirect-routing page, the last one the fake-location page too.
 */
@Composable
internal fun SettingsNavigation(
    state: AppState,
    commands: PolicyCommands,
    releases: ReleaseRepository,
    initialPage: SettingsPage?,
    onManageTurquoise: () -> Unit,
    onBack: () -> Unit,
    onRouting: (IndirectMode, String) -> Unit,
    serverList: ServerListState,
    onFavourite: (String) -> Unit,
    onSubscriptionRequired: () -> Unit,
    onRulesLeft: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on initialPage, so a new request from Home replaces the page shown.
    var page by rememberSaveable(initialPage) { mutableStateOf(initialPage) }
    val onLeft = rememberUpdatedState(onRulesLeft)

    // A page opened from Home goes back to Home; any other page goes to its parent, or the hub.
    fun back() {
        val current = page ?: return onBack()
        if (current == initialPage) onBack() else page = current.parent
    }
    // On the hub the system back press reaches the outer handlers.
    BackHandler(enabled = page != null) { back() }

    PageTransition(page, settingsDepth) { current ->
        if (current == null) {
            SettingsScreen(onPageClick = { page = it }, connected = state.connection.active)
            return@PageTransition
        }
        // Each page's content leaves composition when the user moves off it, or off the tab.
        val shown = rememberUpdatedState(current)
        DisposableEffect(Unit) { SettingsNavigationOnDispose(shown, onLeft) }
        Column(Modifier.fillMaxSize()) {
            IconButton(onClick = { back() }, content = singletons.backIcon)
            Box(Modifier.weight(1f)) {
                when (current) {
                    SettingsPage.SPLIT -> SplitTunnelingScreen(
                        state.policy.bypassLan,
                        commands::bypassLan,
                    ) { page = it }
                    SettingsPage.APPS -> AppsScreen(state, commands::appRule, commands::defaultRoute)
                    SettingsPage.IP -> IpScreen(state.policy, commands::addIp, commands::removeIp)
                    SettingsPage.DOMAINS -> DomainRulesScreen(
                        state.policy,
                        commands::addDomainRule,
                        commands::removeDomainRule,
                    )
                    SettingsPage.PROTECTION -> {
                        val system by TunnelRuntime.system.collectAsState()
                        val gaps = remember { ContinuityPrefs.log(context).gaps() }
                        ProtectionScreen(state.policy, commands::killSwitch, system, gaps)
                    }
                    SettingsPage.METHOD -> {
                        var method by remember { mutableStateOf(ConnectionMethod.current(context)) }
                        var speed by remember { mutableStateOf(ConnectionMethod.speed(context)) }
                        val user = state.account?.user
                        MethodScreen(
                            mode = method,
                            speed = speed,
                            turquoiseReady = user != null && user.turqQuota > user.turqUsed,
                            onManageTurquoise = onManageTurquoise,
                            onSpeed = {
                                ConnectionMethod.setSpeed(context, it)
                                speed = it
                            },
                        ) {
                            ConnectionMethod.set(context, it)
                            method = it
                        }
                    }
                    SettingsPage.NODE_IP -> NodeIpScreen(state.policy.nodeIpMode, commands::nodeIpMode)
                    SettingsPage.INDIRECT -> IndirectRoutingScreen(
                        state,
                        onRouting,
                        serverList,
                        onFavourite,
                        onSubscriptionRequired,
                    )
                    SettingsPage.CONTENT_BLOCKER -> ContentBlockScreen(
                        state.policy,
                        commands::contentFilter,
                        commands::addDomain,
                        commands::removeDomain,
                        commands::allowDomain,
                        commands::removeAllowedDomain,
                        state.installed,
                        commands::filterExemptApp,
                    )
                    SettingsPage.MOCK_LOCATION -> MockLocationScreen(
                        state.account?.servers.orEmpty(),
                        state.account?.user?.subscriptionActive == true,
                        onSubscriptionRequired,
                    )
                    SettingsPage.LANGUAGE -> {
                        var language by remember { mutableStateOf(AppLanguage.current(context)) }
                        LanguageScreen(language) {
                            AppLanguage.set(context, it)
                            language = it
                        }
                    }
                    SettingsPage.FONT -> FontScreen(AppFont.system) { AppFont.set(context, it) }
                    SettingsPage.ABOUT -> AboutScreen(releases)
                }
            }
        }
    }
}

/** The hub: every top-level page, and a note while connected that some changes wait. */
@Composable
fun SettingsScreen(onPageClick: (SettingsPage) -> Unit, connected: Boolean = false) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Heading(R.string.settings) }
        if (connected) {
            item {
                Text(
                    stringResource(R.string.settings_connected_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        items(SettingsPage.entries.filter { it.parent == null }) { page ->
            PageRow(page) { onPageClick(page) }
        }
    }
}

/** Split tunnelling: the three rule pages and the local-network bypass. */
@Composable
fun SplitTunnelingScreen(
    bypassLan: Boolean,
    onBypassLan: (Boolean) -> Unit,
    onPageClick: (SettingsPage) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Heading(R.string.split_tunneling) }
        items(SettingsPage.entries.filter { it.parent == SettingsPage.SPLIT }) { page ->
            PageRow(page) { onPageClick(page) }
        }
        item {
            Card {
                Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.bypass_lan), style = MaterialTheme.typography.titleSmall)
                        Text(
                            stringResource(R.string.bypass_lan_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch follows the policy the caller passes back in.
                    Switch(checked = bypassLan, onCheckedChange = onBypassLan)
                }
            }
        }
    }
}

/**
 * Connection method and line speed. Turquoise needs bought data first: without it a tap on
 * Turquoise shows the notice and the way to manage it instead of choosing it.
 */
@Composable
fun MethodScreen(
    mode: ConnectionMethod,
    speed: LineSpeed = LineSpeed(),
    turquoiseReady: Boolean = true,
    onManageTurquoise: () -> Unit = {},
    onSpeed: (LineSpeed) -> Unit = {},
    onSave: (ConnectionMethod) -> Unit,
) {
    var needTurquoise by rememberSaveable { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = singletons.connectionMethodTitle)
        item(content = singletons.connectionMethodNote)
        items(ConnectionMethod.entries) { method ->
            ChoiceRow(method == mode, stringResource(method.title), stringResource(method.hint)) {
                needTurquoise = method == ConnectionMethod.TURQUOISE && !turquoiseReady
                if (!needTurquoise) onSave(method)
            }
        }
        if (needTurquoise) {
            item(content = singletons.turquoiseNeedFirst)
            item { Button(onClick = onManageTurquoise, content = singletons.turquoiseManageButtonText) }
        }
        item {
            Text(stringResource(R.string.speed_title), style = MaterialTheme.typography.titleMedium)
        }
        item {
            Text(
                stringResource(R.string.speed_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item { SpeedChoice(R.string.speed_down, speed.downKbps) { onSpeed(speed.copy(downKbps = it)) } }
        item { SpeedChoice(R.string.speed_up, speed.upKbps) { onSpeed(speed.copy(upKbps = it)) } }
    }
}

/** App language: follow the system, English or Persian ("", "en", "fa"). */
@Composable
fun LanguageScreen(selectedTag: String, onSelect: (String) -> Unit) {
    val languages = listOf(
        "" to R.string.language_system,
        "en" to R.string.language_english,
        "fa" to R.string.language_persian,
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = singletons.languageTitle)
        items(languages) { (tag, label) ->
            ChoiceRow(selectedTag == tag, stringResource(label), null) { onSelect(tag) }
        }
    }
}

/** How servers are reached: IPv6, IPv6 then IPv4, or IPv4. */
@Composable
private fun NodeIpScreen(mode: NodeIpMode, onSelect: (NodeIpMode) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = singletons.nodeAddressTitle)
        item(content = singletons.nodeAddressNote)
        items(NodeIpMode.entries) { option ->
            val (title, hint) = when (option) {
                NodeIpMode.IPV6 -> R.string.node_ip_ipv6 to R.string.node_ip_ipv6_hint
                NodeIpMode.FALLBACK -> R.string.node_ip_fallback to R.string.node_ip_fallback_hint
                NodeIpMode.IPV4 -> R.string.node_ip_ipv4 to R.string.node_ip_ipv4_hint
            }
            ChoiceRow(option == mode, stringResource(title), stringResource(hint)) { onSelect(option) }
        }
    }
}

/** The bundled font or the system font; [system] is the current choice. */
@Composable
private fun FontScreen(system: Boolean, onSelect: (Boolean) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = singletons.fontTitle)
        item(content = singletons.fontNote)
        item { ChoiceRow(!system, stringResource(R.string.font_sang), null) { onSelect(false) } }
        item { ChoiceRow(system, stringResource(R.string.font_system), null) { onSelect(true) } }
    }
}

/** A card that opens [page]. */
@Composable
private fun PageRow(page: SettingsPage, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(page.title), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            NavigationChevron()
        }
    }
}

/** One option of a single choice; a tap anywhere on the row picks it. */
@Composable
private fun ChoiceRow(selected: Boolean, title: String, hint: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(top = 2.dp, end = 12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (hint != null) {
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A line-speed cap for one direction, picked from LineSpeed.CHOICES; 0 means no cap. */
@Composable
private fun SpeedChoice(label: Int, kbps: Int, onChoose: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        Box {
            TextButton(onClick = { open = true }) { Text(speedLabel(kbps)) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                LineSpeed.CHOICES.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(speedLabel(choice)) },
                        onClick = {
                            open = false
                            onChoose(choice)
                        },
                    )
                }
            }
        }
    }
}

/** "Auto" for no cap, kbps below one megabit, Mbps above (with a fraction when needed). */
@Composable
private fun speedLabel(kbps: Int): String {
    val number = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0])
    return when {
        kbps == 0 -> stringResource(R.string.speed_auto)
        kbps < 1000 -> "${number.format(kbps)} ${stringResource(R.string.speed_kbps)}"
        kbps % 1000 == 0 -> "${number.format(kbps / 1000)} ${stringResource(R.string.speed_mbps)}"
        else -> "${number.format(kbps / 1000.0)} ${stringResource(R.string.speed_mbps_fraction)}"
    }
}
