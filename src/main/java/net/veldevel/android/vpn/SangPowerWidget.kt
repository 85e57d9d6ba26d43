package net.veldevel.android.vpn

import android.widget.RemoteViews
import net.veldevel.android.R

/** The connect control and nothing else: a Home-screen toggle. */
class SangPowerWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_power)

        // The whole button changes with the state; the icon tint switches on active together with
        // the background.
        power(rv, R.id.widget_power_button, model)
        // The label shows the action in the icon's tint; the description carries both the action
        // and the current status.
        val action = ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        rv.setTextViewText(R.id.widget_power_label, action)
        rv.setTextColor(R.id.widget_power_label, powerTint(model))
        rv.setContentDescription(R.id.widget_power_button, action + ", " + model.statusText())
        rv.setOnClickPendingIntent(R.id.widget_power_button, toggle(ctx, model))
        return rv
    }
}
