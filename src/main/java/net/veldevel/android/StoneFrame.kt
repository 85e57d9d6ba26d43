/*
 * Groups one frame's values: crack, branch and ink amounts, two pieces, and debris scatter, fall,
 * alpha and scale.
 */
package net.veldevel.android

data class StoneFrame(
    val crack: Float,
    val branch: Float,
    val ink: Float,
    val left: StonePiece,
    val right: StonePiece,
    val scatter: Float,
    val fall: Float,
    val debrisAlpha: Float,
    val debrisScale: Float,
)
