package net.veldevel.android.location

import android.content.Context

/** The atlas, or null if it can't be read. */
fun readLocationAtlas(context: Context): LocationAtlas? = runCatching { LocationAtlas.read(context) }.getOrNull()
