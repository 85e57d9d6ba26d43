/*
 * Binds a Cidr range to a Route, with sensitive defaulting to false.
 */
package net.veldevel.policy

data class IpRule(
    val cidr: Cidr,
    val route: Route,
    val sensitive: Boolean = false,
)
