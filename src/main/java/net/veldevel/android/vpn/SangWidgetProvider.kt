package net.veldevel.android.vpn

import android.content.Context
import android.widget.RemoteViews

import net.veldevel.android.R

/** The connect widget: one tap connects or disconnects, next to the server and the state. */
class SangWidgetProvider : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_connect)
        direct(rv, R.id.widget_root, model)

        power(rv, R.id.widget_power_icon, model)
        rv.setContentDescription(
            R.id.widget_power_icon,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        )
        rv.setTextViewText(
            R.id.widget_title,
            model.serverName?.let(model::isolate) ?: ctx.getString(R.string.app_name)
        )
        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setOnClickPendingIntent(R.id.widget_root, toggle(ctx, model))
        return rv
    }

    companion object {
        /** Called by the service on each phase change and while live: every widget shows the tunnel. */
        fun refresh(context: Context) = refreshAll(context)
    }
}
