/*
 * Draws the server picker: a header, a progress and hint area, an Auto row, an optional no-server
 * row and one row per server, all in a lazy list inside a refresh container. ServersScreen reads
 * the session and the ServerListState, orders the servers, asks ServerLatency for a best candidate
 * and hands each node to the row composable. Choices leave only through the callbacks (onSelect,
 * onAuto, onFavourite, onRefresh, onSubscriptionRequired), so the screen keeps no selection state
 * of its own beyond remembered caches and interaction sources. selectionColors animates the Auto
 * and no-server cards, ServerTile draws a node's flag, organisation logo or glyph with images
 * loaded on the IO dispatcher, and EnterpriseBadge draws the gold pill.
 */
package net.veldevel.android

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.account.OrgLogoCache
import net.veldevel.android.account.ServerNode
import net.veldevel.android.servers.ServerLatency
import net.veldevel.android.servers.ServerListState

/** The Enterprise gold and its container, for the dark and the light theme. */
val EnterpriseGoldDark = Color(0xFFF2CD7A)
/**
 * The tile and the badge both pick the Dark or Light pair from the background's luminance, so a
 * tile and a pill on the same row always use the same shade.
 */
val EnterpriseContainerDark = Color(0xFF3A3220)
val EnterpriseGoldLight = Color(0xFF6B4D00)
val EnterpriseContainerLight = Color(0xFFFFE9B3)

/**
 * Builds the list from the session and list state and reports choices only through the callbacks.
 * busy disables the refresh button and every row's selection, active adds the disconnect hint
 * outside Relay mode, and relayMode swaps the title and hints, hides the refresh button and the
 * no-server row, and ties Auto to the subscription.
 */
@Composable
fun ServersScreen(
    session: AccountSession,
    busy: Boolean,
    active: Boolean,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
    list: ServerListState = ServerListState(),
    onFavourite: (String) -> Unit = {},
    onAuto: () -> Unit = {},
    /** When true this is Relay's server picker: the title and hints change and the no-server row is hidden. */
    relayMode: Boolean = false,
    onSubscriptionRequired: () -> Unit = {},
) {
    // Rows accept a selection only while nothing is busy.
    val selectable = !busy
    // The servers this account may use.
    val serversShown = session.servers.filter(session::canUseServer)
    // The logo cache is remembered per context, so recompositions reuse one cache instead of
    // building a new one each frame.
    val context = LocalContext.current
    val cache = remember(context) { OrgLogoCache(context) }
    // Favourites first, then Online before Offline, each group by name.
    val sessionServers = session.servers
    // A server id in this set sorts to the top and is also passed to ServerLatency.best.
    val favouriteIds = list.favourites
    // Keyed on the server list and the favourite set, so the sort reruns only when one of them
    // changes, not on every latency update. Example with favourites {frankfurt-1}: Frankfurt
    // first, then the ready servers by lowercase name, then the offline Paris last.
    val orderedServers = remember(sessionServers, favouriteIds) {
        sessionServers.sortedWith(
            compareByDescending<ServerNode> { it.id in favouriteIds }
                .thenByDescending { it.ready }
                .thenBy { it.name.lowercase() },
        )
    }
    // Picked from the usable servers only, using the measured latencies and the favourites; the
    // Auto row's subtitle looks this id up by name.
    val bestId = ServerLatency.best(serversShown, list.latencies, list.favourites)

    // onRefresh is wired both to this container and to the header button, so either one triggers
    // the same refresh.
    RefreshBox(onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header item scrolls away with the list rather than staying pinned above it.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (relayMode) stringResource(R.string.relay_title) else stringResource(R.string.servers),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // Hidden in Relay mode and disabled while busy, so a refresh cannot be started
                    // twice from the button.
                    if (!relayMode) RefreshButton(onRefresh, enabled = !busy)
                }
                if (relayMode) {
                    Text(
                        stringResource(R.string.relay_hint),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                // One bar covers both a busy session and a latency measurement, so it stays
                // visible until both have finished.
                if (busy || list.measuring) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (active && !relayMode) {
                    // While a tunnel is up, the user is asked to disconnect before choosing another server.
                    Text(
                        stringResource(R.string.disconnect_to_select),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Auto row. In Relay mode it is enabled by an active subscription, otherwise by the
            // presence of at least one ready server.
            item(key = "auto") {
                // The accessibility description wraps the Auto label in the same select-server
                // sentence the no-server row uses, so screen readers announce both rows the same
                // way.
                val autoDesc = stringResource(R.string.select_server_named, stringResource(R.string.server_auto))
                // The same interaction source feeds pressScale and selectable, so the card's scale
                // follows the presses that the row's click handling sees.
                val autoInteraction = remember { MutableInteractionSource() }
                val (autoCard, autoRing) = selectionColors(list.auto)
                // Example: in Relay mode with no active subscription, Auto stays disabled even
                // when ready servers exist; outside Relay mode, one ready usable server is enough,
                // provided nothing is busy.
                val autoEnabled = selectable && (if (relayMode) session.user.subscriptionActive else serversShown.any { it.ready })
                // The card's modifiers get the interaction source while the clickable Row inside
                // carries selectable, so the whole card reacts to a press on its content.
                Card(
                    modifier = Modifier.entrance(0).pressScale(autoInteraction),
                    colors = CardDefaults.cardColors(containerColor = autoCard),
                    border = BorderStroke(1.5.dp, autoRing),
                ) {
                    // Role.RadioButton together with selected makes Auto and the no-server row
                    // read as options in one group.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = list.auto,
                                interactionSource = autoInteraction,
                                indication = LocalIndication.current,
                                enabled = autoEnabled,
                                role = Role.RadioButton,
                                onClick = onAuto,
                            )
                            .semantics { contentDescription = autoDesc }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.server_auto),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // Looked up in the full server list; when bestId matches no server
                            // this is null and the generic hint is shown.
                            val autoBest = session.servers.firstOrNull { it.id == bestId }
                            Text(
                                when {
                                    relayMode -> stringResource(R.string.relay_auto_hint)
                                    // The best server is named only once at least one latency
                                    // exists, so before the first measurement the row shows the
                                    // plain hint even if a best id was chosen.
                                    autoBest != null && list.latencies.isNotEmpty() ->
                                        stringResource(R.string.server_auto_best, autoBest.name)
                                    else -> stringResource(R.string.server_auto_hint)
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // No server at all. Not offered in Relay mode.
            if (!relayMode) {
                item(key = "none") {
                    // Requires Auto to be off, so the no-server card and the Auto card are never
                    // drawn selected at the same time.
                    val noneSelected = session.noServerSelected && !list.auto
                    val noServerDesc = stringResource(R.string.select_server_named, stringResource(R.string.no_server_name))
                    val noneInteraction = remember { MutableInteractionSource() }
                    // The same animated colours as the Auto row, so switching between the two rows
                    // fades one out while the other fades in.
                    val (noneCard, noneRing) = selectionColors(noneSelected)
                    Card(
                        modifier = Modifier.entrance(1).pressScale(noneInteraction),
                        colors = CardDefaults.cardColors(containerColor = noneCard),
                        border = BorderStroke(1.5.dp, noneRing),
                    ) {
                        // Selecting this row reports the literal id "none" through onSelect, the
                        // same callback the server rows use.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = noneSelected,
                                    interactionSource = noneInteraction,
                                    indication = LocalIndication.current,
                                    enabled = selectable,
                                    role = Role.RadioButton,
                                    onClick = { onSelect("none") },
                                )
                                .semantics { contentDescription = noServerDesc }
                                .padding(16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Top alignment keeps the name at the top edge when the hint wraps
                            // onto several lines.
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    stringResource(R.string.no_server_name),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    stringResource(R.string.no_server_hint),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }

            // Checks the raw server list, so the notice appears only when the session has no
            // servers at all; the Auto and no-server rows are still drawn above it.
            if (session.servers.isEmpty()) {
                item { ServersEmptyNotice() }
            }

            // Rows are keyed by server id so each row keeps its state and animates when the order
            // changes; LazyColumn throws on duplicate keys, so two servers sharing an id would
            // fail here.
            itemsIndexed(orderedServers, key = { _, node -> node.id }) { index, server ->
                ServersListItem(
                    orderedServers, session, list, selectable, onSubscriptionRequired, onSelect, onFavourite, cache, index, server,
                )
            }
        }
    }
}

/**
 * Selection is a colour change only: the fill gains a touch of the accent and the ring recolours,
 * both easing to their new value rather than snapping.
 */
@Composable
internal fun selectionColors(selected: Boolean): Pair<Color, Color> {
    // A selected card is blended 14 percent of the way from the highest surface container toward
    // primary; unselected it is the plain container, and the change eases over 320 ms.
    val card by animateColorAsState(
        targetValue = if (selected) lerp(
            MaterialTheme.colorScheme.surfaceContainerHighest,
            MaterialTheme.colorScheme.primary,
            0.14f,
        )
        else MaterialTheme.colorScheme.surfaceContainerHighest,
        animationSpec = tween(320),
        label = "selectionTint",
    )
    // The ring is primary at 85 percent alpha when selected and transparent otherwise, so the 1.5
    // dp border keeps its width and the card never changes size on selection.
    val ring by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
        else Color.Transparent,
        animationSpec = tween(320),
        label = "selectionOutline",
    )
    return card to ring
}

/**
 * A node's region flag when it has one, else the organisation logo it advertises, else the plain
 * server mark.
 *
 * An Enterprise node's flag is shown as a small badge over the organisation mark, not instead of it.
 * An ordinary node's flag fills the whole tile.
 */
@Composable
internal fun ServerTile(node: ServerNode, cache: OrgLogoCache, modifier: Modifier = Modifier) {
    // The flag is loaded in a produceState keyed on the region flag, so it restarts only when that
    // value changes; it starts null, so the first frames fall through to the logo or glyph path
    // below.
    val regionFlag = node.regionFlag
    val flag = produceState<ImageBitmap?>(null, regionFlag) {
        value = withContext(Dispatchers.IO) { loadRegionFlag(node) }
    }.value
    if (flag != null) {
        // The box is wider than the 48 dp tile so the Enterprise flag badge can sit past the
        // mark's right edge.
        Box(modifier.width(56.dp).height(48.dp), Alignment.Center) {
            if (node.isEnterprise) {
                // The organisation mark first, the flag tucked into its bottom-end corner with a
                // hairline in the background colour, so the two do not sit edge to edge.
                ServerTile(node.copy(regionFlag = ""), cache, Modifier.align(Alignment.CenterStart))
                // Cropped to a small 28 by 16 dp badge with a 1 dp border in the background
                // colour, drawn after the mark so it lies on top.
                Image(
                    bitmap = flag,
                    contentDescription = node.regionName,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(28.dp, 16.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .border(1.dp, MaterialTheme.colorScheme.background, RoundedCornerShape(5.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An ordinary node's flag alone fills a 56 by 32 dp rounded rectangle, and nothing
                // else is drawn.
                Image(
                    bitmap = flag,
                    contentDescription = node.regionName,
                    modifier = Modifier.size(width = 56.dp, height = 32.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Returning here skips the logo path entirely, so a node with a loaded flag never starts a
        // logo load at this level.
        return
    }
    // Enterprise rows advertise an organisation logo. If it arrives, show the brand mark rather
    // than the generic server glyph, so a member can tell at a glance which company owns the
    // endpoint. If there is no logo (or the fetch fails) this falls straight back to the glyph.
    val orgLogo = node.orgLogo
    val isEnterprise = node.isEnterprise
    // Keyed on the logo and the Enterprise flag, so a change to either reloads; non-Enterprise
    // nodes or nodes without a logo resolve straight to null with no IO.
    val logo = produceState<ImageBitmap?>(null, orgLogo, isEnterprise) {
        value = if (node.isEnterprise && node.orgLogo.isNotEmpty()) {
            withContext(Dispatchers.IO) { loadOrgLogo(cache, node) }
        } else {
            null
        }
    }.value

    // Theme-aware surfaces, so the mark never floats on a mismatched box. Light: pale gold. Dark:
    // gold on the warm dark surface.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val tileSize = 48.dp
    val tileShape = RoundedCornerShape(14.dp)
    // Behind a loaded logo the tile is white; without one, Enterprise nodes get the gold container
    // and other nodes the theme's secondary container.
    val container = when {
        // White comes first, so a loaded logo gets a white tile even on an Enterprise node in the
        // dark theme.
        logo != null -> Color.White
        isEnterprise -> if (dark) EnterpriseContainerDark else EnterpriseContainerLight
        else -> MaterialTheme.colorScheme.secondaryContainer
    }
    // The glyph tint is chosen only from isEnterprise, so it applies whenever the glyph shows,
    // including while a logo is still loading.
    val glyphTint = if (isEnterprise) {
        if (dark) EnterpriseGoldDark else EnterpriseGoldLight
    } else {
        MaterialTheme.colorScheme.onSecondaryContainer
    }

    // clip before background makes the fill follow the 14 dp corners, and the crossfaded content
    // inherits the same clip.
    Box(
        modifier = modifier
            .size(tileSize)
            .clip(tileShape)
            .background(container),
        contentAlignment = Alignment.Center,
    ) {
        // The organisation logo arrives after the first paint and would otherwise POP over the generic
        // mark or the empty tile. It cross-dissolves instead, so a row settling its icon does not
        // compete with what the user was already reading.
        Crossfade(
            targetState = logo,
            animationSpec = tween(420),
            label = "serverLogo",
        ) { drawn ->
            if (drawn != null) {
                // Fills and crops to the whole 48 dp tile; the description is left null.
                Image(
                    bitmap = drawn,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Shown whenever no logo bitmap exists, both before a load finishes and after a
                // failed or skipped one.
                Icon(
                    painter = painterResource(R.drawable.ic_server),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = glyphTint,
                )
            }
        }
    }
}

/** The node's region flag (a data: image URI checked by RegionFlag), or null when it has none. */
internal fun loadRegionFlag(node: ServerNode): ImageBitmap? =
    net.veldevel.policy.RegionFlag.decode(node.regionFlag)
        ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?.asImageBitmap()

/** The node's organisation logo from the cache, or null when the cache yields no bitmap. */
internal fun loadOrgLogo(cache: OrgLogoCache, node: ServerNode): ImageBitmap? =
    cache.load(node.orgLogo)?.asImageBitmap()

/**
 * The gold "ENTERPRISE" pill that marks an org-scoped node. The description names the SPECIFIC
 * organisation when the node advertises one.
 */
@Composable
internal fun EnterpriseBadge(orgName: String) {
    // Same luminance threshold as ServerTile, so the pill and the tile switch between dark and
    // light gold together.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val gold = if (dark) EnterpriseGoldDark else EnterpriseGoldLight
    // This one string serves two uses: uppercased it becomes the visible label, and as is it is
    // the spoken description when no organisation name is given.
    val fallback = stringResource(R.string.enterprise_badge)
    // Example: with an organisation name the screen reader hears the server_enterprise_of sentence
    // carrying that name, while the pill itself still shows only the uppercased fallback.
    val description = if (orgName.isNotEmpty()) {
        stringResource(R.string.server_enterprise_of, orgName)
    } else {
        fallback
    }
    val label = fallback.uppercase()
    // Modifier order matters here: the clip comes before the background and the sweep so both stay
    // inside the pill, the border is drawn over them, and padding comes last so it spaces the text
    // inside the border.
    Text(
        text = label,
        modifier = Modifier
            .semantics { contentDescription = description }
            .clip(RoundedCornerShape(50))
            .background(if (dark) EnterpriseContainerDark else EnterpriseContainerLight)
            .sweepEvery(color = gold)
            // A light hairline so the pill reads as a chip on its surface.
            .border(1.dp, gold.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = gold,
        fontWeight = FontWeight.Bold,
        // Single line, so a long word never wraps inside the pill.
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Preview of the plain server list: three ordinary nodes, one of them offline, plus two Enterprise
 * nodes, one with a long name, with Frankfurt marked as a favourite.
 */
@Preview(showBackground = true)
@Composable
private fun ServersPreview() {
    // The furthest possible expiry, so the preview session has no near expiry time.
    val session = AccountSession(
        token = "",
        expiresAt = Long.MAX_VALUE,
        user = AccountUser(
            id = "preview",
            username = "preview",
            nickname = "",
            sang = 1_900_000_000L,
            quota = 10_000_000_000L,
            used = 2_000_000_000L,
            expiresAt = Long.MAX_VALUE,
            email = "preview",
        ),
        servers = listOf(
            ServerNode("dallas-1", "Dallas", "203.0.113.8", 443, true),
            ServerNode("frankfurt-1", "Frankfurt", "203.0.113.9", 443, true),
            ServerNode("paris-1", "Paris", "198.51.100.4", 443, false),
            ServerNode(
                "acme-1", "Berlin office", "203.0.113.20", 443, true,
                org = "Acme Corp", enterprise = true,
            ),
            // A long Enterprise name: the badge must stay on one line and the row name is cut.
            ServerNode(
                "globex-1", "A very long server name that has to be cut", "203.0.113.21", 443, true,
                org = "Globex International Holdings", enterprise = true,
            ),
        ),
        selectedId = "dallas-1",
    )
    // The app theme wraps a Surface so the background luminance tests in the tile and the badge
    // see real theme colours.
    SangTheme {
        Surface {
            // Latencies exist only for the two ordinary nodes, so the Auto row has measurements to
            // name its best server from.
            ServersScreen(
                session = session,
                busy = false,
                active = false,
                onSelect = {},
                onRefresh = {},
                list = ServerListState(
                    latencies = mapOf("dallas-1" to 120, "frankfurt-1" to 410),
                    favourites = setOf("frankfurt-1"),
                ),
            )
        }
    }
}
