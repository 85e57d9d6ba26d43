package net.veldevel.android.location

/** One labeled pin. */
data class LocationMark(
    val coordinates: MockCoordinates,
    val label: String,
    val kind: LocationMarkKind,
)
