/*
 * Fills a fixed list of widget row slots from `model.servers`, matching each slot to the server at
 * the same index. Slots without a server are hidden, and servers beyond the last slot are not
 * shown. Each filled row shows the server's name, its readiness icon and tint, a selection mark
 * and a click action.
 */
package net.veldevel.android.vpn

import android.view.View
import android.widget.RemoteViews

import net.veldevel.android.R

/** The view ids of one server row slot in a widget layout. */
data class ServerRow(val root: Int, val name: Int, val signal: Int, val mark: Int)

fun SangWidgetBase.bindServers(views: RemoteViews, model: WidgetModel, rows: List<ServerRow>) {
    val context = model.context
    rows.forEachIndexed { index, row ->
        val server = model.servers.getOrNull(index)
        if (server == null) {
            // `GONE` removes empty slots from the layout so no blank rows remain.
            views.setViewVisibility(row.root, View.GONE)
        } else {
            views.setViewVisibility(row.root, View.VISIBLE)
            views.setTextViewText(row.name, model.isolate(server.name))
            views.setImageViewResource(
                row.signal,
                if (server.ready) R.drawable.ic_signal_ready else R.drawable.ic_signal_off
            )
            // The tint pairs with the readiness icon chosen just above.
            views.setInt(row.signal, "setColorFilter", if (server.ready) 0xFF7FE3A5.toInt() else 0xFFFFB4AB.toInt())
            views.setContentDescription(
                row.signal,
                context.getString(if (server.ready) R.string.server_ready else R.string.server_unavailable)
            )
            // The selected row is found by comparing ids, not positions.
            val selected = server.id == model.selectedId
            // `INVISIBLE` keeps the mark's space so names line up across rows.
            views.setViewVisibility(row.mark, if (selected) View.VISIBLE else View.INVISIBLE)
            views.setInt(
                row.root,
                "setBackgroundResource",
                if (selected) R.drawable.widget_row_selected else R.drawable.widget_row
            )
            // Ready servers can be picked only while the tunnel is idle; otherwise the row opens the app.
            views.setOnClickPendingIntent(row.root, if (server.ready && !model.active)
                selectIntent(context, index, server.id) else open(context))
        }
    }
}
