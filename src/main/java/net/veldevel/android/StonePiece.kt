/*
 * Sets one piece's at value, offset, angle and alpha; the defaults leave it unmoved and opaque.
 */
package net.veldevel.android

data class StonePiece(
    val at: Float,
    val x: Float = 0f,
    val y: Float = 0f,
    val angle: Float = 0f,
    val alpha: Float = 1f,
)
