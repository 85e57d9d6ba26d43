/*
 * Three node IP modes, declared in order IPV6, FALLBACK, IPV4.
 */
package net.veldevel.policy

enum class NodeIpMode {
    IPV6,
    FALLBACK,
    IPV4,
}
