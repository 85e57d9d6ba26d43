/*
 * Draws the body of one server card: a radio-style selectable area with the server tile, name,
 * optional organisation line, latency text and signal icon, and a favourite button beside it. Both
 * callbacks receive only node.id. The caller holds the selected and favourite state and recomposes
 * with new flags. The latency text, signal level and signal colour are all derived from the same
 * inputs: node.ready, measured and milliseconds.
 */
package net.veldevel.android

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import net.veldevel.android.account.OrgLogoCache
import net.veldevel.android.account.ServerNode
import net.veldevel.android.servers.ServerLatency

/**
 * Body of a server card: a selectable server row with name, organisation, latency and signal
 * indicator, followed by a separate favourite button.  Favourite state does not affect selection state.
 */
@Composable
internal fun ColumnScope.ServerCardContent(
    selected: Boolean,
    touch: MutableInteractionSource,
    canChoose: Boolean,
    node: ServerNode,
    onSelect: (String) -> Unit,
    selectionLabel: String,
    onFavourite: (String) -> Unit,
    logos: OrgLogoCache,
    measured: Boolean,
    milliseconds: Int?,
    favourite: Boolean,
) {
    // The outer row puts the selectable area and the favourite button side by side and centres
    // them vertically.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Whole row is one click target.
        val selectableArea = Modifier.weight(1f).selectable(
            selected = selected,
            interactionSource = touch,
            indication = LocalIndication.current,
            enabled = canChoose && node.ready,
            role = Role.RadioButton,
            onClick = { onSelect(node.id) }
        ).semantics { contentDescription = selectionLabel }.padding(vertical = 12.dp)
        // Because this row takes weight(1f), it fills whatever width the favourite button leaves,
        // and the button stays outside the selectable region. Selection is enabled only when
        // canChoose and node.ready are both true, but the selected state is still shown when it is
        // disabled.
        Row(
            modifier = selectableArea,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ServerTile(node, logos, Modifier.padding(end = 12.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Name and enterprise badge on one line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so
                    // the enterprise badge stays visible. A short name keeps its natural width, so
                    // the badge sits right next to it.
                    Text(
                        text = node.name,
                        modifier = Modifier.weight(1f, fill = false),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The badge appears for every enterprise node, even one whose org is empty.
                    if (node.isEnterprise) {
                        Spacer(Modifier.width(8.dp))
                        EnterpriseBadge(node.org)
                    }
                }
                // The organisation line needs both the enterprise flag and a non-empty org, so an
                // enterprise node with an empty org shows only the badge.
                if (node.isEnterprise && node.org.length > 0) {
                    Text(
                        text = node.org,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Latency is always laid out left-to-right, whatever the locale.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Text appears only when the node is ready, has been measured and has a value.
                    // For example, ready, measured and 85 give "85 ms", while a node that is not
                    // yet measured gets an empty string.
                    Text(
                        text = if (node.ready && measured && milliseconds != null) "$milliseconds ms" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The spoken status reflects only node.ready, not the latency.
            val statusDescription = stringResource(
                if (node.ready) R.string.server_ready else R.string.server_unavailable
            )
            // A node that is not ready gets level 0. A measured node passes milliseconds, which
            // may be null, to ServerLatency.level. A ready node that has not been measured gets a
            // fixed 4.
            val signalLevel = if (!node.ready) 0 else if (measured) ServerLatency.level(milliseconds) else 4
            // The colour is the error colour when the node is not ready, or when it was measured
            // but milliseconds is null. For example, ready, measured and null give error, while
            // ready and not measured give primary.
            val signalColor = if (node.ready && (!measured || milliseconds != null)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            SignalIcon(
                signalLevel,
                signalColor,
                Modifier.padding(horizontal = 8.dp).semantics { contentDescription = statusDescription },
                crossed = !node.ready
            )
        }
        // Tapping here never changes selection, and the button stays enabled even for a node that
        // is not ready.
        IconButton(
            onClick = { onFavourite(node.id) }
        ) {
            // Both the icon shape and its tint depend only on the favourite flag.
            Icon(
                imageVector = if (favourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
                tint = if (favourite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
