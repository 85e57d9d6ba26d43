/*
 * Builds the session widget from one WidgetModel and swaps the middle content on model.connected.
 * While connected it shows the session time, the down and up totals and the exit address if one is
 * known. Otherwise it repeats the status under the app name and names the server. The button
 * toggles the tunnel, and any other tap on the card opens the app.
 */
package net.veldevel.android.vpn

import android.view.View
import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * The current session and what it has moved. When nothing is connected it
 * shows the state and the server instead.
 */
class SangSessionWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_session)
        direct(rv, R.id.widget_root, model)

        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setInt(R.id.widget_dot, "setColorFilter", model.stateColor())

        if (model.connected) {
            // This relies on traffic being non-null whenever connected is true; otherwise the !!
            // throws.
            val t = model.traffic!!
            rv.setTextViewText(R.id.widget_label, ctx.getString(R.string.widget_session_time))
            rv.setTextViewText(R.id.widget_value, model.sessionTime())
            rv.setViewVisibility(R.id.widget_totals, View.VISIBLE)
            rv.setTextViewText(
                R.id.widget_detail,
                ctx.getString(
                    R.string.widget_session_totals,
                    model.size(t.down), model.size(t.up)
                )
            )
            // With no exit address the footer is left empty rather than showing a placeholder.
            rv.setTextViewText(
                R.id.widget_footer,
                t.exitIp?.let { ctx.getString(R.string.widget_exit_ip, model.isolate(it)) }
                    ?: ""
            )
        } else {
            rv.setTextViewText(R.id.widget_label, ctx.getString(R.string.app_name))
            rv.setTextViewText(R.id.widget_value, model.statusText())
            // The totals block is hidden and its detail text blanked, while the footer names the
            // server instead.
            rv.setViewVisibility(R.id.widget_totals, View.GONE)
            rv.setTextViewText(R.id.widget_detail, "")
            rv.setTextViewText(
                R.id.widget_footer,
                model.serverName?.let(model::isolate)
                    ?: ctx.getString(R.string.widget_server_none)
            )
        }

        rv.setTextViewText(
            R.id.widget_action,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        )
        rv.setOnClickPendingIntent(R.id.widget_action, toggle(ctx, model))
        rv.setOnClickPendingIntent(R.id.widget_root, open(ctx))
        return rv
    }
}
