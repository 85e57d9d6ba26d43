package net.veldevel.android

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A feature description with an icon. */
private class Feature(
  @param:StringRes val text: Int,
  @param:DrawableRes val icon: Int,
)
