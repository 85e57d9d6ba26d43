/*
 * Builds the data widget from one WidgetModel. It shows either the remaining data with its total,
 * a percentage bar and an optional expiry line, or a sign-in prompt with an empty bar. The whole
 * card opens the app.
 */
package net.veldevel.android.vpn

import android.widget.RemoteViews
import net.veldevel.android.R

/**
 * Remaining data at a glance.
 *
 * When nobody is signed in it asks to sign in instead of showing a figure.
 */
class SangDataWidget : SangWidgetBase() {

    override fun build(model: WidgetModel): RemoteViews {
        val ctx = model.context
        val rv = RemoteViews(ctx.packageName, R.layout.widget_data)
        direct(rv, R.id.widget_root, model)

        // Both conditions are needed, so a signed-in user whose quota is 0 still gets the sign-in
        // prompt.
        if (model.signedIn && model.quota > 0) {
            rv.setTextViewText(R.id.widget_value, model.size(model.remaining))
            rv.setTextViewText(
                R.id.widget_detail,
                ctx.getString(R.string.widget_data_of, model.size(model.quota))
            )
            // remainingPercent is drawn against a fixed maximum of 100, so it is expected to fall
            // in 0..100.
            rv.setProgressBar(R.id.widget_progress, 100, model.remainingPercent, false)
            // An expiresAt of 0 or less counts as no expiry and leaves the footer blank.
            rv.setTextViewText(
                R.id.widget_footer,
                if (model.expiresAt > 0) {
                    ctx.getString(R.string.widget_expires, model.date(model.expiresAt))
                } else {
                    ""
                }
            )
        } else {
            rv.setTextViewText(R.id.widget_value, ctx.getString(R.string.widget_sign_in))
            rv.setTextViewText(R.id.widget_detail, "")
            rv.setTextViewText(R.id.widget_footer, "")
            rv.setProgressBar(R.id.widget_progress, 100, 0, false)
        }

        rv.setTextViewText(R.id.widget_label, ctx.getString(R.string.widget_data_left))
        rv.setOnClickPendingIntent(R.id.widget_root, open(ctx))
        return rv
    }
}
