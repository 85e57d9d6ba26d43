/*
 * One gate endpoint; OfficePresence.parse admits only local addresses with ports 1..65535.
 */
package net.veldevel.policy

data class OfficeGate(val address: String, val port: Int)
