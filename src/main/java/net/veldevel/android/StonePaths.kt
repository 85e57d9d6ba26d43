/*
 * Parses fixed SVG path strings once into Compose paths: the logo halves, the split outlines,
 * facet shapes and small chip shapes, all in one shared coordinate space. The seam and branch
 * lines are wrapped in open PathMeasure objects, so callers can take their length and pull out
 * partial segments of them.
 */
package net.veldevel.android

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.vector.PathParser

internal class StonePaths {
    val logoLeft = path("M25 54 39 26 52 24 46 49 61 56 49 79 30 73Z")
    val logoRight = path("M59 27 74 40 77 60 61 73 67 52 55 45Z")
    /**
     * Left lists the seam points from 59 27 down to 49 79, and right lists the same points in
     * reverse, so the two outlines meet exactly along the seam.
     */
    val left = path("M25 54 39 26 52 24 59 27 56 36 57 39 53 46 59 51 64 55 58 63 57 69 49 79 30 73Z")
    val right = path("M59 27 74 40 77 60 61 73 49 79 57 69 58 63 64 55 59 51 53 46 57 39 56 36Z")
    val leftFacet = path("M25 54 39 26 52 24 42 31 32 56 30 73Z")
    val rightFacet = path("M74 40 77 60 61 73 49 79 64 63 70 48Z")
    val seam = PathMeasure().apply {
        setPath(path("M59 27 56 36 57 39 53 46 59 51 64 55 58 63 57 69 49 79"), false)
    }
    val branches = listOf("M53 46 46 44 42 47", "M58 63 66 64 69 60")
        .map { data -> PathMeasure().apply { setPath(path(data), false) } }
    val scratch = Path()
    /**
     * Each chip starts with a relative moveto near zero, so its shape sits around the origin.
     */
    val chips = listOf(
        "m-2-3 5 1-1 4-4 1Z", "m-2-2 4-1 1 4-4 1Z",
        "m-1-2 3 1-1 3-3-1Z", "m-2-1 3-2 2 3-3 2Z",
        "m-1-2 3 1-1 3-2-1Z", "m-2-1 3-1 1 3-3 1Z", "m-1-1 2-1 1 2-2 1Z",
    ).map(this::path)

    // Parses SVG path data into a Compose path.
    fun path(data: String): Path = PathParser().parsePathString(data).toPath()
}
