/*
 * Declares the operations that edit the routing policy: adding and removing domain, IP and per-app
 * rules, plus setting the kill switch, default route, LAN bypass, content filters and node IP
 * mode.
 */
package net.veldevel.android

import net.veldevel.policy.ContentFilter
import net.veldevel.policy.DomainRule
import net.veldevel.policy.IpRule
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Route

/**
 * Commands that change the routing policy.
 */
internal interface PolicyCommands {
    fun addDomain(raw: String)
    /**
     * sensitive defaults to false here and in addIp, while appRule requires it explicitly.
     */
    fun addDomainRule(raw: String, route: Route, sensitive: Boolean = false)
    fun allowDomain(raw: String)
    fun removeAllowedDomain(domain: String)
    fun addIp(raw: String, route: Route, sensitive: Boolean = false)
    fun removeIp(rule: IpRule)
    fun removeDomain(domain: String)
    fun removeDomainRule(rule: DomainRule)
    fun killSwitch(mode: KillSwitchMode)
    fun defaultRoute(route: Route)
    fun bypassLan(enabled: Boolean)
    fun contentFilter(filter: ContentFilter, enabled: Boolean)
    fun filterExemptApp(packageName: String, exempt: Boolean)
    fun appRule(packageName: String, route: Route, sensitive: Boolean)
    fun nodeIpMode(mode: NodeIpMode)
}
