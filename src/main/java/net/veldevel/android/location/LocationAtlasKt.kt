@file:JvmName("LocationAtlasKt")

package net.veldevel.android.location

import androidx.compose.ui.geometry.Rect
import org.json.JSONArray

/** Zero-size rect at the area's point in map degrees, measured from 180°W and 90°N. */
internal fun MapArea.labelBounds() = Rect((point.longitude + 180).toFloat(), (90 - point.latitude).toFloat(), (point.longitude + 180).toFloat(), (90 - point.latitude).toFloat())

/** Maps every nested array of this array. */
internal fun <T> JSONArray.mapObjects(map: (JSONArray) -> T) = List(length()) { map(getJSONArray(it)) }
