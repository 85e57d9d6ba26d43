/*
 * Binds a domain to a Route, with sensitive defaulting to false.
 */
package net.veldevel.policy

data class DomainRule(
    val domain: String,
    val route: Route,
    val sensitive: Boolean = false,
)
