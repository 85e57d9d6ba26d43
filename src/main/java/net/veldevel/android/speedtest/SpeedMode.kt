/*
 * Each tier pairs a lowercase key with a megabyte size from 10 to 200.
 */
package net.veldevel.android.speedtest

// File-size tier the user picks before starting a test.
enum class SpeedMode(
    val key: String,
    val megabytes: Int,
) {
    QUICK("quick", 10),
    STANDARD("standard", 30),
    ADVANCED("advanced", 200),
}
