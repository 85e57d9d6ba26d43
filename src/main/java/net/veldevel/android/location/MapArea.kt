/*
 * Describes a map area and picks its display name by language.
 */
package net.veldevel.android.location

/** One named map area with its English and Persian names, a reference point, a rank and its outlines. */
data class MapArea(
    val name: String,
    val persian: String,
    val country: String,
    val point: MockCoordinates,
    val rank: Int,
    val outlines: List<MapOutline>,
) {
    /**
     * Returns the Persian name when farsi is true, otherwise the English name.
     */
    fun label(farsi: Boolean): String = if (farsi) persian else name
}
