/*
 * Builds the overview widget from one WidgetModel: the server name as title, a state dot, an
 * optional signal icon, three label-value cells and the connect button. What the cells show
 * depends on whether a connected session with byte counts exists, and each value falls back to a
 * dash when its data is missing. The card opens the app, while only the button toggles the tunnel.
 */
package net.veldevel.android.vpn

import android.view.View
import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * The server, the state and three facts: remaining data, the wallet
 * balance and the expiry.
 */
class SangOverviewWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_overview)
        direct(rv, R.id.widget_root, model)

        rv.setTextViewText(
            R.id.widget_title,
            model.serverName?.let(model::isolate)
                ?: ctx.getString(R.string.widget_server_none)
        )
        rv.setTextViewText(R.id.widget_status, model.statusText())
        rv.setInt(R.id.widget_dot, "setColorFilter", model.stateColor())

        // null hides the icon, as on the other widgets; true or false also sets a content
        // description, so the signal state is read aloud and not shown only by color.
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
            rv.setContentDescription(
                R.id.widget_signal,
                ctx.getString(if (ready) R.string.server_ready else R.string.server_unavailable)
            )
        }

        // While connected the same slots show what this session has moved.
        val live = model.phase == TunnelPhase.CONNECTED && model.down != null && model.up != null
        // For example, connected with both down and up counts gives downloaded, uploaded and data
        // left, while connected without counts falls back to data left, balance and expiry.
        val facts = if (live) {
            listOf(
                ctx.getString(R.string.widget_downloaded) to model.size(model.down ?: 0L),
                ctx.getString(R.string.widget_uploaded) to model.size(model.up ?: 0L),
                ctx.getString(R.string.widget_data_left) to
                    if (model.signedIn && model.quota > 0) model.size(model.remaining) else "—"
            )
        } else {
            // Each value needs a signed-in user; data left also needs a positive quota and expiry
            // a positive date, otherwise the cell shows a dash.
            listOf(
                ctx.getString(R.string.widget_data_left) to
                    if (model.signedIn && model.quota > 0) model.size(model.remaining) else "—",
                ctx.getString(R.string.widget_balance) to
                    if (model.signedIn) model.number(model.sang) else "—",
                ctx.getString(R.string.widget_expires_label) to
                    if (model.signedIn && model.expiresAt > 0) model.date(model.expiresAt) else "—"
            )
        }

        val cells = listOf(
            R.id.widget_cell1_label to R.id.widget_cell1_value,
            R.id.widget_cell2_label to R.id.widget_cell2_value,
            R.id.widget_cell3_label to R.id.widget_cell3_value
        )
        // zip pairs facts with cells in order and stops at the shorter list; both hold three
        // entries here, so every cell is written once.
        facts.zip(cells).forEach { (fact, ids) ->
            rv.setTextViewText(ids.first, fact.first)
            rv.setTextViewText(ids.second, fact.second)
        }

        rv.setTextViewText(
            R.id.widget_action,
            ctx.getString(if (model.active) R.string.disconnect else R.string.connect)
        )
        rv.setOnClickPendingIntent(R.id.widget_action, toggle(ctx, model))

        // The whole card opens the app; only the button toggles the tunnel.
        rv.setOnClickPendingIntent(R.id.widget_root, open(ctx))
        return rv
    }
}
