package net.veldevel.android.location

/** One coordinate pair the user has picked. */
data class MockCoordinates(
    val latitude: Double,
    val longitude: Double,
) {
    /** True when latitude and longitude are both within their valid ranges. */
    val valid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0
}
