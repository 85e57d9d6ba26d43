package net.veldevel.android.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import net.veldevel.android.MainActivity
import net.veldevel.android.R

/**
 * Base of every home-screen widget: each subclass only builds its RemoteViews from a WidgetModel.
 * Taps come back here as explicit broadcasts to the same receiver (toggle the tunnel, pick a
 * server) or open the app directly.
 */
abstract class SangWidgetBase : AppWidgetProvider() {

    abstract fun build(model: WidgetModel): RemoteViews

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        manager.updateAppWidget(ids, build(WidgetModel.load(context)))
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // A tunnel that cannot start unattended (no consent, no profile) sends the person to the app.
            ACTION_TOGGLE -> if (!QuickConnect.toggle(context)) {
                runCatching { context.startActivity(openIntent(context)) }
            }
            ACTION_SELECT -> intent.getStringExtra(EXTRA_SERVER)?.let { WidgetServers.select(context, it) }
            else -> super.onReceive(context, intent)
        }
    }

    /** Lays the widget out in the app's language direction, which the launcher does not know. */
    fun direct(views: RemoteViews, root: Int, model: WidgetModel) {
        views.setInt(
            root,
            "setLayoutDirection",
            if (model.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        )
    }

    /** Paints the power control in [model]'s state: [button]'s background and the icon's tint. */
    fun power(views: RemoteViews, button: Int, model: WidgetModel) {
        views.setInt(
            button,
            "setBackgroundResource",
            if (model.active) R.drawable.widget_power_on else R.drawable.widget_power_off
        )
        views.setInt(R.id.widget_power_icon, "setColorFilter", powerTint(model))
    }

    /** The power icon's colour in [model]'s state, dark on the lit disc and light on the grey one. */
    fun powerTint(model: WidgetModel): Int = if (model.active) 0xFF0B1731.toInt() else 0xFFE4E8F4.toInt()

    /**
     * Connect or disconnect. When idle and the tunnel cannot start without the app, the tap opens
     * the app instead.
     */
    fun toggle(context: Context, model: WidgetModel): PendingIntent =
        if (model.active || QuickConnect.canStartHere(context)) {
            PendingIntent.getBroadcast(
                context, 0,
                Intent(context, javaClass).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            open(context)
        }

    fun open(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0, openIntent(context),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Picks server [id] shown in row [index]; the row index keeps each row's intent distinct. */
    fun selectIntent(context: Context, index: Int, id: String): PendingIntent = PendingIntent.getBroadcast(
        context, index + 1,
        Intent(context, javaClass).setAction(ACTION_SELECT).putExtra(EXTRA_SERVER, id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    companion object {
        const val ACTION_TOGGLE = "net.veldevel.WIDGET_TOGGLE"
        const val ACTION_SELECT = "net.veldevel.WIDGET_SELECT"
        const val EXTRA_SERVER = "net.veldevel.SERVER_ID"

        private fun openIntent(context: Context) =
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** Redraws every placed widget of every kind from one fresh model. */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val widgets = listOf(
                SangWidgetProvider(),
                SangDashboardWidget(),
                SangDataWidget(),
                SangOverviewWidget(),
                SangPowerWidget(),
                SangServersWidget(),
                SangSessionWidget(),
                SangSpeedWidget()
            )
            val model by lazy { WidgetModel.load(context) }
            for (widget in widgets) {
                val ids = manager.getAppWidgetIds(ComponentName(context, widget.javaClass))
                if (ids.isNotEmpty()) manager.updateAppWidget(ids, widget.build(model))
            }
        }
    }
}
