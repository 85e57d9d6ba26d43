/*
 * Builds the servers widget from one WidgetModel: a title chosen by state, the status dot, four
 * server row slots passed to bindServers, and the connect button. The header opens the app.
 */
package net.veldevel.android.vpn

import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * The server list and signal only, with the connect control.
 */
class SangServersWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_servers)
        direct(rv, R.id.widget_root, model)

        // The checks run in order, so an empty server list wins over an active tunnel and the
        // title reports no servers even while model.active is true.
        rv.setTextViewText(
            R.id.widget_title,
            ctx.getString(
                if (model.servers.isEmpty()) R.string.widget_no_servers
                else if (model.active) R.string.widget_servers_locked
                else R.string.widget_servers_title
            )
        )
        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setInt(R.id.widget_dot, "setColorFilter", model.stateColor())

        // This layout has four row slots, against three on the dashboard; each bundles container,
        // name, signal and mark ids.
        val rows = listOf(
            ServerRow(R.id.widget_row1, R.id.widget_row1_name, R.id.widget_row1_signal, R.id.widget_row1_mark),
            ServerRow(R.id.widget_row2, R.id.widget_row2_name, R.id.widget_row2_signal, R.id.widget_row2_mark),
            ServerRow(R.id.widget_row3, R.id.widget_row3_name, R.id.widget_row3_signal, R.id.widget_row3_mark),
            ServerRow(R.id.widget_row4, R.id.widget_row4_name, R.id.widget_row4_signal, R.id.widget_row4_mark)
        )
        bindServers(rv, model, rows)

        rv.setTextViewText(
            R.id.widget_action,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        )
        rv.setOnClickPendingIntent(R.id.widget_action, toggle(ctx, model))

        // The header opens the app.
        rv.setOnClickPendingIntent(R.id.widget_header, open(ctx))
        return rv
    }
}
