package net.veldevel.android

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import net.veldevel.android.vpn.SangWidgetBase

// The per-app language override. Android 13+ stores the override through the system
// (setApplicationLocales); older releases keep it in our own preferences and recreate the
// activity by hand.
object AppLanguage {
    // The tag the user chose for this app, or "" for "follow the system".
    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= 33) {
            // Keeps only the first tag's language part: "fa-IR,en" gives "fa". An empty list gives
            // "".
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
                .substringBefore(',')
                .substringBefore('-')
        } else {
            context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("locale", "") ?: ""
        }

    // Pre-33 only: a context whose resources already resolve in the chosen language. Android 13+
    // resolves through the system, so it is returned untouched.
    fun wrap(context: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return context
        val tag = current(context)
        // An empty tag keeps the system locale, so the context needs no override.
        if (tag.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(tag))
        return context.createConfigurationContext(config)
    }

    fun set(context: Context, language: String) {
        // Any other tag throws IllegalArgumentException.
        require(language in listOf("", "en", "fa"))
        if (Build.VERSION.SDK_INT >= 33) {
            // An empty tag sets an empty LocaleList, so the app goes back to following the system.
            context.getSystemService(LocaleManager::class.java)!!
                .applicationLocales = LocaleList.forLanguageTags(language)
            // Redraw the widgets in the new language; failures are ignored.
            runCatching { SangWidgetBase.refreshAll(context) }
        } else {
            context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .edit().putString("locale", language).apply()
            // Redraw the widgets in the new language; failures are ignored.
            runCatching { SangWidgetBase.refreshAll(context) }
            // Recreate the hosting activity so it picks up the new language.
            var c: Context = context
            // Unwraps context wrappers until an Activity is found. If there is none, nothing is
            // recreated.
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            (c as? Activity)?.recreate()
        }
    }
}
