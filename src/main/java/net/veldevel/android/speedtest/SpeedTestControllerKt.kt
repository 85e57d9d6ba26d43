/*
 * Declares the package-level constant SPEED_RETRIES, set to 5, for the speed-test code.
 */
package net.veldevel.android.speedtest

const val SPEED_RETRIES = 5
