/*
 * Forwards a sensitive toggle for one app to onRule, keeping its rule's current route.
 */
package net.veldevel.android

import net.veldevel.policy.AppRule
import net.veldevel.policy.Route

internal class SensitiveRuleCallback(
    private val onRule: (String, Route, Boolean) -> Unit,
    private val app: InstalledApp,
    private val rule: AppRule,
) : (Boolean) -> Unit {
    /**
     * The route comes from the rule captured at construction.
     */
    override fun invoke(sensitive: Boolean) =
        onRule(app.packageName, rule.route, sensitive)
}
