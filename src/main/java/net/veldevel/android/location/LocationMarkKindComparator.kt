/*
 * Gives location marks a sort order by kind alone.
 */
package net.veldevel.android.location

/**
 * Orders marks so those of kind [LocationMarkKind.NODE] come before all other
 * kinds; the other kinds compare as equal.
 */
private class LocationMarkKindComparator : Comparator<LocationMark> {
    /**
     * false sorts before true, so NODE marks lead; stable sorts keep other marks in input order.
     */
    override fun compare(a: LocationMark, b: LocationMark): Int =
        compareValues(a.kind != LocationMarkKind.NODE, b.kind != LocationMarkKind.NODE)
}
