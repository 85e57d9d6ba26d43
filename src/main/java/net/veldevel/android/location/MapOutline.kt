/*
 * Pairs a drawable outline path with its precomputed bounding rectangle.
 */
package net.veldevel.android.location

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

data class MapOutline(
    val path: Path,
    val bounds: Rect,
)
