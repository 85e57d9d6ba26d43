/*
 * Forwards a route chosen for one app to onRule, keeping its rule's sensitive flag.
 */
package net.veldevel.android

import net.veldevel.policy.AppRule
import net.veldevel.policy.Route

internal class RouteRuleCallback(
    private val onRule: (String, Route, Boolean) -> Unit,
    private val app: InstalledApp,
    private val rule: AppRule,
) : (Route) -> Unit {
    /**
     * Sensitivity stays as captured in rule.
     */
    override fun invoke(route: Route) = onRule(app.packageName, route, rule.sensitive)
}
