/*
 * Builds the dashboard widget's RemoteViews from one WidgetModel in a single pass: the header
 * status, the chosen server with its signal icon, then either the live speed chart or a short
 * server list, and finally the connect button. Which middle section shows follows model.connected,
 * while the button label follows model.active, so the two are read from separate flags. The header
 * and the button each get their own click intent from the base class.
 */
package net.veldevel.android.vpn

import android.view.View
import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * Status, the live speed chart and the connect control together with the
 * server list and its signal bars.
 */
class SangDashboardWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_dashboard)
        direct(rv, R.id.widget_root, model)

        rv.setTextViewText(R.id.widget_title, ctx.getString(R.string.app_name))
        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setInt(R.id.widget_dot, "setColorFilter", model.stateColor())

        rv.setTextViewText(
            R.id.widget_server,
            model.serverName?.let(model::isolate)
                ?: ctx.getString(R.string.widget_server_none)
        )
        // serverReady has three states: null hides the signal icon, while true and false each
        // choose both a drawable and one fixed tint.
        val ready = model.serverReady
        if (ready == null) {
            rv.setViewVisibility(R.id.widget_signal, View.GONE)
        } else {
            rv.setViewVisibility(R.id.widget_signal, View.VISIBLE)
            rv.setImageViewResource(
                R.id.widget_signal,
                if (ready) R.drawable.ic_signal_ready else R.drawable.ic_signal_off
            )
            rv.setInt(
                R.id.widget_signal,
                "setColorFilter",
                if (ready) 0xFF7FE3A5.toInt() else 0xFFFFB4AB.toInt()
            )
        }

        if (model.connected) {
            rv.setViewVisibility(R.id.widget_list, View.GONE)
            rv.setViewVisibility(R.id.widget_chart_box, View.VISIBLE)

            // This relies on traffic being non-null whenever connected is true; otherwise the !!
            // throws and no views are produced.
            val t = model.traffic!!
            rv.setImageViewBitmap(R.id.widget_chart, SpeedChart.draw(t.samples))
            rv.setTextViewText(R.id.widget_down, model.rate(t.latest.down))
            rv.setTextViewText(R.id.widget_up, model.rate(t.latest.up))
            rv.setTextViewText(R.id.widget_down_label, ctx.getString(R.string.widget_speed_down))
            rv.setTextViewText(R.id.widget_up_label, ctx.getString(R.string.widget_speed_up))
        } else {
            rv.setViewVisibility(R.id.widget_chart_box, View.GONE)
            rv.setViewVisibility(R.id.widget_list, View.VISIBLE)

            rv.setTextViewText(
                R.id.widget_list_title,
                ctx.getString(
                    if (model.servers.isEmpty()) R.string.widget_no_servers
                    else R.string.widget_servers_title
                )
            )

            // This layout has three row slots, each bundling container, name, signal and mark ids;
            // bindServers receives them together with the model.
            val rows = listOf(
                ServerRow(R.id.widget_row1, R.id.widget_row1_name, R.id.widget_row1_signal, R.id.widget_row1_mark),
                ServerRow(R.id.widget_row2, R.id.widget_row2_name, R.id.widget_row2_signal, R.id.widget_row2_mark),
                ServerRow(R.id.widget_row3, R.id.widget_row3_name, R.id.widget_row3_signal, R.id.widget_row3_mark)
            )
            bindServers(rv, model, rows)
        }

        // The label reads disconnect while model.active is true and connect otherwise; the button
        // toggles the tunnel and the header opens the app.
        rv.setTextViewText(
            R.id.widget_action,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        )
        rv.setOnClickPendingIntent(R.id.widget_action, toggle(ctx, model))

        rv.setOnClickPendingIntent(R.id.widget_header, open(ctx))
        return rv
    }
}
