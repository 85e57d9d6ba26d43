package net.veldevel.android.location

/** A named point on the map. */
data class MapPlace(
    val name: String,
    val country: String,
    val point: MockCoordinates,
)
