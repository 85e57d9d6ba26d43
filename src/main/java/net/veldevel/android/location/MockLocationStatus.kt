/*
 * The state of the fake location as MockLocationService publishes it: off, starting, active at a
 * point, or failed.
 */
package net.veldevel.android.location

/** What the fake location is doing right now. */
sealed interface MockLocationStatus {
    /** No fake location is set. */
    data object Off : MockLocationStatus

    /** The service was asked to start and has not fed a point yet. */
    data object Starting : MockLocationStatus

    /** The test providers report [coordinates]. */
    data class Active(val coordinates: MockCoordinates) : MockLocationStatus

    /** The last start did not work, for example because the app is not the mock-location app. */
    data object Failed : MockLocationStatus
}
