/*
 * Indexes items by their bounding rectangles in a 24 by 12 grid of 15-unit cells spanning 0..360
 * by 0..180. As a result, visible() only tests items that share a cell with the query area. The
 * index is built once at construction, and coordinates outside that span are clamped into the edge
 * cells.
 */
package net.veldevel.android.location

import androidx.compose.ui.geometry.Rect
import java.util.BitSet

/** Buckets items into a fixed grid of cells by their bounds so visibility queries only test nearby items. */
class MapGrid<T>(
    private val items: List<T>,
    bounds: (T) -> Rect,
) {
    private val extents: List<Rect> = items.map(bounds)
    private val cells = Array(COLUMNS * ROWS) { mutableListOf<Int>() }

    /**
     * Each item's index goes into every cell its rectangle overlaps.
     */
    init {
        extents.forEachIndexed { index, rect ->
            for (row in row(rect.top)..row(rect.bottom))
                for (column in column(rect.left)..column(rect.right))
                    cells[row * COLUMNS + column].add(index)
        }
    }

    fun visible(area: Rect): List<T> {
        // The BitSet removes duplicates for items spanning several cells, and nextSetBit returns
        // them in their original list order.
        val marked = BitSet(items.size)
        for (row in row(area.top)..row(area.bottom))
            for (column in column(area.left)..column(area.right))
                for (index in cells[row * COLUMNS + column]) marked[index] = true

        return buildList {
            var index = marked.nextSetBit(0)
            while (index >= 0) {
                val extent = extents[index]
                // Sharing a cell only makes an item a candidate, so an exact overlap test follows,
                // where touching edges count as visible.
                if (extent.left <= area.right && extent.right >= area.left &&
                    extent.top <= area.bottom && extent.bottom >= area.top
                ) add(items[index])
                index = marked.nextSetBit(index + 1)
            }
        }
    }

    /**
     * For example, x=100 gives column 6, x=-5 gives 0, and x=400 is clamped to 23.
     */
    private fun column(x: Float): Int = (x / CELL_SIZE).toInt().coerceIn(0, COLUMNS - 1)

    private fun row(y: Float): Int = (y / CELL_SIZE).toInt().coerceIn(0, ROWS - 1)

    private companion object {
        const val COLUMNS = 24
        const val ROWS = 12
        const val CELL_SIZE = 15
    }
}
