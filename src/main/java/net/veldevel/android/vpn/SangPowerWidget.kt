package net.veldevel.android.vpn

import android.widget.RemoteViews
import net.veldevel.android.R

/** The connect control and nothing else: a Home-screen toggle. */
class SangPowerWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_power)

        // The whole button changes with the state.
        rv.setInt(
            R.id.widget_power_button,
            "setBackgroundResource",
            if (model.active) R.drawable.widget_power_on else R.drawable.widget_power_off
        )
        // The icon tint switches on active together with the background.
        rv.setInt(
            R.id.widget_power_icon,
            "setColorFilter",
            if (model.active) 0xFF0B1731.toInt() else 0xFFE4E8F4.toInt()
        )
        // The button has no visible text, so its description carries both the action and the
        // current status.
        rv.setContentDescription(
            R.id.widget_power_button,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect) +
                ", " + model.statusText()
        )
        rv.setOnClickPendingIntent(R.id.widget_power_button, toggle(ctx, model))
        return rv
    }
}
