/*
 * Builds the speed widget from one WidgetModel: a header with status and server, then either a
 * chart of traffic samples with the latest down and up rates or an idle prompt, chosen by
 * model.connected. The button toggles the tunnel, and the rest of the card opens the app.
 */
package net.veldevel.android.vpn

import android.view.View
import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * The current speed, drawn as a chart.
 */
class SangSpeedWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_speed)
        direct(rv, R.id.widget_root, model)

        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setInt(R.id.widget_dot, "setColorFilter", model.stateColor())
        // Without a server name the title falls back to the app name, not to the no-server text
        // the other widgets use.
        rv.setTextViewText(
            R.id.widget_title,
            model.serverName?.let(model::isolate) ?: ctx.getString(R.string.app_name)
        )

        if (model.connected) {
            // This relies on traffic being non-null whenever connected is true; otherwise the !!
            // throws.
            val t = model.traffic!!
            rv.setViewVisibility(R.id.widget_chart_box, View.VISIBLE)
            rv.setViewVisibility(R.id.widget_idle, View.GONE)

            rv.setImageViewBitmap(R.id.widget_chart, SpeedChart.draw(t.samples))
            rv.setTextViewText(R.id.widget_down, model.rate(t.latest.down))
            rv.setTextViewText(R.id.widget_up, model.rate(t.latest.up))
            rv.setTextViewText(R.id.widget_down_label, ctx.getString(R.string.widget_speed_down))
            rv.setTextViewText(R.id.widget_up_label, ctx.getString(R.string.widget_speed_up))
        } else {
            rv.setViewVisibility(R.id.widget_chart_box, View.GONE)
            rv.setViewVisibility(R.id.widget_idle, View.VISIBLE)
            rv.setTextViewText(R.id.widget_idle, ctx.getString(R.string.widget_tap_connect))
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
