/*
 * Converts between coordinates and pixels for a world map centered on point, and derives a new
 * camera from pan and pinch gestures.
 */
package net.veldevel.android.location

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** Camera over an equirectangular world map: projection, unprojection and gesture handling. */
data class LocationCamera(val point: MockCoordinates, val zoom: Float) {
    /**
     * At zoom 1 the whole 360 by 180 degree map fits; a 720 by 720 view gives 2 pixels per degree.
     */
    fun scale(size: Size) = minOf(size.width / 360f, size.height / 180f) * zoom
    fun project(point: MockCoordinates, size: Size): Offset {
        val scale = scale(size)
        return Offset(size.width / 2f + (wrapLongitude(point.longitude - this.point.longitude) * scale).toFloat(), size.height / 2f - ((point.latitude - this.point.latitude) * scale).toFloat())
    }
    fun at(pixel: Offset, size: Size): MockCoordinates {
        val scale = scale(size)
        return MockCoordinates((point.latitude - (pixel.y - size.height / 2f) / scale).coerceIn(-90.0, 90.0), wrapLongitude(point.longitude + (pixel.x - size.width / 2f) / scale))
    }
    /** Applies the pan and zooms about the focal point, keeping the zoom within 1..28. */
    fun gesture(pan: Offset, change: Float, focal: Offset, size: Size): LocationCamera {
        val zoom = (zoom * change).coerceIn(MIN_MAP_ZOOM, MAX_MAP_ZOOM)
        val center = Offset(size.width / 2f, size.height / 2f)
        // The (1 - old/new zoom) shift keeps the focal point fixed: doubling zoom with the focal
        // 100 px right moves the center 50 px right.
        return LocationCamera(at(center - pan + (focal - center) * (1 - this.zoom / zoom), size), zoom)
    }
}
