/*
 * Loads a gzipped JSON array of countries, provinces and cities, indexes outline and label bounds
 * in grids, and resolves place names to coordinates. read parses the asset into areas whose
 * outlines become even-odd Compose paths, and the constructor builds the indexes from them.
 * locateNode compares normalized keys of names against cities, province centroids and country
 * names.
 */
package net.veldevel.android.location

import android.content.Context
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.zip.GZIPInputStream
import org.json.JSONArray

/** World map data: country and province areas with outlines, plus named places. */
class LocationAtlas(val countries: List<MapArea>, val provinces: List<MapArea>, private val cities: List<MapPlace> = emptyList()) {
    /** Spatial indexes of outline and label bounds. */
    val countryOutlines = MapGrid(countries.flatMap(MapArea::outlines), MapOutline::bounds)
    val provinceOutlines = MapGrid(provinces.flatMap(MapArea::outlines), MapOutline::bounds)
    val countryLabels = MapGrid(countries, MapArea::labelBounds)
    val provinceLabels = MapGrid(provinces, MapArea::labelBounds)
    private val provincePlaces = provinces.map { province ->
        // Province centroids as places so names can also match provinces.
        MapPlace(province.name, province.country, province.point)
    }

    /** Resolves parsed place-name components to a unique normalized place, province, or country centroid. */
    fun locateNode(names: List<String>, country: String?): MockCoordinates? {
        // Names are tried in order and the first one that resolves wins; keys shorter than three
        // letters, such as "st" from "St.", are skipped.
        names.asSequence().map(::placeKey).filter { it.length >= 3 }.forEach { key ->
            val matches = (cities.asSequence() + provincePlaces.asSequence()).filter { (country == null || it.country == country) && placeKey(it.name) == key }.toList()
            // A hit counts only when all matches share one country; cities come before province
            // centroids, so a city wins within that country, while a key shared by two countries
            // falls through to the country-name check.
            if (matches.isNotEmpty() && matches.map(MapPlace::country).distinct().size == 1) return matches.first().point
            countries.firstOrNull { (country == null || it.country == country) && listOf(it.name, it.persian).any { name -> placeKey(name) == key } }?.let { return it.point }
        }
        // Falls back to the point of the country whose code equals the requested one, if any.
        return countries.find { it.country == country }?.point
    }

    /** Lowercases, strips diacritics and turns every run of non-letters into a single space. */
    private fun placeKey(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(MARKS, "").replace(OTHER, " ").trim()

    companion object {
        private val MARKS = Regex("\\p{M}+")
        private val OTHER = Regex("[^\\p{L}]+")

        /** Parses the gzipped world asset; outline coordinates are stored as integers in hundredths. */
        fun read(context: Context): LocationAtlas {
            // The root array holds countries, provinces and cities at indexes 0, 1 and 2.
            val root = BufferedReader(InputStreamReader(GZIPInputStream(context.assets.open("location/world.json.gzip")), Charsets.UTF_8)).use { JSONArray(it.readText()) }
            fun areas(index: Int) = root.getJSONArray(index).mapObjects(::readArea)
            return LocationAtlas(areas(0), areas(1), root.getJSONArray(2).mapObjects(::readPlace))
        }

        // Coordinates are stored longitude first, so index 4 becomes the latitude and index 3 the
        // longitude.
        private fun readArea(item: JSONArray) = MapArea(item.getString(0), item.getString(1), item.getString(2), MockCoordinates(item.getDouble(4), item.getDouble(3)), item.getInt(5), item.getJSONArray(6).mapObjects(::readOutline))

        private fun readOutline(polygon: JSONArray): MapOutline {
            // Even-odd fill so overlapping rings form holes.
            val path = Path().apply { fillType = PathFillType.EvenOdd }
            for (ring in 0 until polygon.length()) {
                val points = polygon.getJSONArray(ring)
                // Each ring is a flat list of x,y pairs: [100, 250, 300, 400] moves to (1.0, 2.5)
                // and draws a line to (3.0, 4.0).
                path.moveTo(points.getInt(0) * 0.01f, points.getInt(1) * 0.01f)
                for (i in 2 until points.length() step 2) path.lineTo(points.getInt(i) * 0.01f, points.getInt(i + 1) * 0.01f)
                path.close()
            }
            return MapOutline(path, path.getBounds())
        }

        private fun readPlace(item: JSONArray) = MapPlace(item.getString(0), item.getString(1), MockCoordinates(item.getDouble(3), item.getDouble(2)))
    }
}
