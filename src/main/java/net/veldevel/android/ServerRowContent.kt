/*
 * Draws one server entry as a row that splits into a weighted, selectable area and a trailing
 * favourite button. A tap on the selectable area goes to the subscription prompt when the server
 * is locked, or otherwise to selection with the node's id. The favourite button always reports the
 * node's id. The trailing indicator is either a lock or a signal icon, whose level and colour come
 * from readiness, whether a measurement is in use, and the measured milliseconds. All inputs
 * arrive as constructor values, and the interaction source is supplied by the caller.
 */
package net.veldevel.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.OrgLogoCache
import net.veldevel.android.account.ServerNode
import net.veldevel.android.servers.ServerLatency
import net.veldevel.android.servers.ServerListState

/**
 * The content of a server card: a selectable row with the server's tile, name and state, followed
 * by the favourite button.
 */
private class ServerRowContent(
    private val selected: Boolean,
    private val touch: MutableInteractionSource,
    private val canChoose: Boolean,
    private val subscriptionLocked: Boolean,
    private val node: ServerNode,
    private val onSubscriptionRequired: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val selectionLabel: String,
    private val onFavourite: (String) -> Unit,
    private val logos: OrgLogoCache,
    private val measured: Boolean,
    private val milliseconds: Int?,
    private val favourite: Boolean,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be invoked from inside a Column's
     * content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The end padding is smaller than the start padding because the trailing IconButton
        // already brings its own touch-sized area.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selectable area takes weight 1f, so the favourite button keeps its own size and
            // the two click targets never overlap. For example, with canChoose true, not locked
            // and an unready node, enabled is false. A locked node stays enabled even when it is
            // unready.
            Row(
                Modifier
                    .weight(1f)
                    .selectable(
                        selected = selected,
                        interactionSource = touch,
                        indication = LocalIndication.current,
                        // A locked server stays clickable so the subscription prompt can be shown.
                        enabled = canChoose && (subscriptionLocked || node.ready),
                        role = Role.RadioButton,
                        onClick = {
                            if (subscriptionLocked) onSubscriptionRequired() else onSelect(node.id)
                        },
                    )
                    .semantics { stateDescription = selectionLabel }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerTile(node, logos, Modifier.padding(end = 12.dp))
                // Weight 1f gives the text column only the room between the tile and the state
                // icon, so a long name cannot push the icon out of the row.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight uses fill = false, so a short name keeps its natural width
                        // with the badge right after it. A long name shrinks and is ellipsized to
                        // one line.
                        Text(
                            node.name,
                            Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.titleMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The badge is shown for every enterprise node, even one whose org is
                        // empty.
                        if (node.isEnterprise) {
                            Spacer(Modifier.width(8.dp))
                            EnterpriseBadge(node.org)
                        }
                    }
                    // The org line is added only when the org is non-empty, so an enterprise node
                    // with an empty org shows the badge but no second line.
                    if (node.isEnterprise && node.org.isNotEmpty()) {
                        Text(
                            node.org,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The detail line is laid out left to right even under a right-to-left app language.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        ServerDetails(measured, milliseconds, node)
                    }
                }
                // This label becomes the signal icon's content description. The locked branch uses
                // the feature_locked string on its icon instead.
                val stateText = stringResource(if (node.ready) R.string.server_ready else R.string.server_unavailable)
                // The lock box uses the same 8dp horizontal padding as the signal icon.
                if (subscriptionLocked) {
                    Box(
                        Modifier
                            .padding(horizontal = 8.dp)
                            .size(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = stringResource(R.string.feature_locked),
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // 0 for an unready server, 4 while no measurement is used, else the measured level.
                    val signalLevel = when {
                        // Readiness is checked first, so an unready server shows level 0 even when
                        // a measurement exists.
                        !node.ready -> 0
                        !measured -> 4
                        else -> ServerLatency.level(milliseconds)
                    }
                    // A ready server whose measurement is in use but has no value, with
                    // milliseconds null, gets the error colour. It still shows the level that
                    // ServerLatency.level returns for null.
                    val signalTint = if (node.ready && (!measured || milliseconds != null)) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                    // An unready server's icon is drawn with inert set to true.
                    SignalIcon(
                        signalLevel,
                        signalTint,
                        Modifier
                            .padding(horizontal = 8.dp)
                            .semantics { contentDescription = stateText },
                        crossed = !node.ready,
                    )
                }
            }
            // The button sits outside the selectable area, so it still responds when selection is
            // disabled or the server is locked.
            IconButton(
                onClick = { onFavourite(node.id) },
            ) {
                // The icon depends on both the favourite flag and the node.
                serverFavouriteIcon(favourite, node)
            }
        }
    }
}

/**
 * One server row of ServersScreen: a card drawn like the Auto and no-server cards, holding
 * ServerRowContent. A server is selected only while Auto is off, locked when the session may not
 * use it, and measured once the latency map holds its id (a null value means unreachable).
 */
@Composable
internal fun LazyItemScope.ServersListItem(
    servers: List<ServerNode>,
    session: AccountSession,
    list: ServerListState,
    selectable: Boolean,
    onSubscriptionRequired: () -> Unit,
    onSelect: (String) -> Unit,
    onFavourite: (String) -> Unit,
    cache: OrgLogoCache,
    index: Int,
    server: ServerNode,
) {
    val selected = !list.auto && session.selectedId == server.id
    val touch = remember { MutableInteractionSource() }
    val (card, ring) = selectionColors(selected)
    val row = ServerRowContent(
        selected = selected,
        touch = touch,
        canChoose = selectable,
        subscriptionLocked = !session.canUseServer(server),
        node = server,
        onSubscriptionRequired = onSubscriptionRequired,
        onSelect = onSelect,
        selectionLabel = stringResource(R.string.select_server_named, server.name),
        onFavourite = onFavourite,
        logos = cache,
        measured = server.id in list.latencies,
        milliseconds = list.latencies[server.id],
        favourite = server.id in list.favourites,
    )
    // The Auto and no-server cards take entrance steps 0 and 1, so the rows follow from 2.
    Card(
        modifier = Modifier.entrance(index + 2).pressScale(touch),
        colors = CardDefaults.cardColors(containerColor = card),
        border = BorderStroke(1.5.dp, ring),
    ) {
        with(row) { invoke() }
    }
}

/** The latency line: "85 ms" for a ready, measured node with a value, otherwise empty. */
@Composable
internal fun ServerDetails(measured: Boolean, milliseconds: Int?, node: ServerNode) {
    Text(
        text = if (node.ready && measured && milliseconds != null) "$milliseconds ms" else "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The favourite button's icon: filled for a favourite, outlined otherwise. */
@Composable
internal fun serverFavouriteIcon(favourite: Boolean, node: ServerNode) {
    Icon(
        imageVector = if (favourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = stringResource(if (favourite) R.string.server_unfavourite else R.string.server_favourite),
        tint = if (favourite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
