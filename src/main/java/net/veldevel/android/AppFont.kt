package net.veldevel.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Whether UI text uses the device's system font instead of the bundled Sang font. The choice is
// persisted in preferences and exposed as Compose state.
object AppFont {
    private var loaded = false
    var system by mutableStateOf(false)
        private set

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("font", Context.MODE_PRIVATE)

    // Loads only once; a later call must not overwrite a value set() wrote in between.
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        // A missing key defaults to "sang", so any stored value other than "system" selects the
        // bundled font.
        system = prefs(context).getString("family", "sang") == "system"
    }

    fun set(context: Context, useSystem: Boolean) {
        // Marking the value loaded stops a later load() from replacing this choice with the stored
        // value.
        loaded = true
        system = useSystem
        prefs(context).edit().putString("family", if (useSystem) "system" else "sang").apply()
    }
}
