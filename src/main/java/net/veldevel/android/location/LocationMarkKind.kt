/*
 * Enumerates marker kinds, each carrying the color its markers are drawn in.
 */
package net.veldevel.android.location

import androidx.compose.ui.graphics.Color

/** Kind of a map marker; each kind is drawn in its own color. */
enum class LocationMarkKind(
    val color: Color,
) {
    REAL(Color(0xFF54DFC8)),

    NODE(Color(0xFF79A9FF)),

    FAKE(Color(0xFFF4AE6C)),
}
