/*
 * A flow's route: through the proxy tunnel, straight out, or dropped.
 */
package net.veldevel.policy

enum class Route { PROXY, DIRECT, BLOCK }
