package net.veldevel.android

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Returns null when the icon can't be loaded, e.g. the package is gone.
internal suspend fun loadIcon(context: Context, app: InstalledApp): ImageBitmap? =
    runCatching {
        // Always scales to 96x96; any exception, including a missing package, yields null.
        context.packageManager
            .getApplicationIcon(app.packageName)
            .toBitmap(96, 96)
            .asImageBitmap()
    }.getOrNull()
