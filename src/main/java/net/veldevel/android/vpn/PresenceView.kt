/*
 * Immutable value pairing a time bound with an optional error message.
 */
package net.veldevel.android.vpn

data class PresenceView(
    val until: Long,
    val error: String? = null,
)
