/*
 * Renders one installed app as a rounded card in a lazy list, acting as the item-content function
 * that receives an index. It resolves the app's rule from the current effective policy and passes
 * the rule, app and rule callback to AppRuleCardContent.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.veldevel.policy.AppRule
import net.veldevel.policy.Route

class AppItemContent(
    private val items: MutableList<Any>,
    private val state: AppState,
    private val onRule: (String, Route, Boolean) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element reached through this index must be an InstalledApp, or the cast throws.
        val app = items[index] as InstalledApp
        // Apps without an explicit rule fall back to the policy's default route
        val policy = state.effectivePolicy
        val rule = policy.apps.firstOrNull { rule -> rule.packageName == app.packageName } ?: AppRule(
            packageName = app.packageName,
            route = policy.defaultRoute
        )
        Card(shape = RoundedCornerShape(20.dp)) {
            AppRuleCardContent(rule, onRule, app)
        }
    }
}
