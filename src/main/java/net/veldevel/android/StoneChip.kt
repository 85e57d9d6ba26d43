/*
 * Holds one chip's position, fall, spin and a default draw color.
 */
package net.veldevel.android

import androidx.compose.ui.graphics.Color

internal data class StoneChip(
    val x: Float,
    val y: Float,
    val fall: Float,
    val spin: Float,
    val color: Color = Color(0xFF9DBFFF),
)
