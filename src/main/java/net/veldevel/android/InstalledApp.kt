/*
 * Value type pairing an app's name and package, with the system flag defaulting to false.
 */
package net.veldevel.android

data class InstalledApp(
    val name: String,
    val packageName: String,
    val system: Boolean = false,
)
