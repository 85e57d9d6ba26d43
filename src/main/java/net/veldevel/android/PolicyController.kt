/*
 * Turns each policy command into a pure Policy-to-Policy change and sends every change through
 * updatePolicy, after first parsing any raw text input. Input that fails to parse only sets an
 * error message on state and never reaches the store. updatePolicy launches on the injected scope
 * and takes the mutex. It then reads the current policy from state, writes the result to the store
 * on the IO dispatcher, and publishes it with the error cleared.
 */
package net.veldevel.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.veldevel.policy.AppRule
import net.veldevel.policy.Cidr
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.DomainName
import net.veldevel.policy.DomainRule
import net.veldevel.policy.IpRule
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Policy
import net.veldevel.policy.Route

/**
 * Speaks the [PolicyCommands] vocabulary by rewriting the on-device policy. Every write
 * goes to [state] only after the store accepted it; a failed save leaves the shown policy
 * untouched and says so instead.
 *
 * Writes are serialised by a mutex so rapid taps can never interleave two
 * read-modify-write cycles — otherwise the losing writer's still-correct snapshot would
 * land last and silently erase the other change. An invalid CIDR flips a distinct error
 * and touches nothing.
 */
class PolicyController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val store: PolicyStore,
) : PolicyCommands {
    /**
     * Held across both the read of state.value.policy and the store write, so each change starts
     * from the policy the previous write published.
     */
    private val writes = Mutex()

    override fun addIp(
        raw: String,
        route: Route,
        sensitive: Boolean,
    ) {
        // Any exception from parse counts as invalid input, because runCatching turns every
        // failure into null.
        val cidr = runCatching { Cidr.parse(raw) }.getOrNull()
        if (cidr == null) {
            state.update { it.copy(error = R.string.ip_invalid) }
            return
        }
        // Rules are matched by the string form of their CIDR, so re-adding a known range with a
        // new route or sensitivity replaces the old rule. The replacement moves to the end of the
        // list.
        updatePolicy { p ->
            p.copy(
                ips =
                    p.ips.filter { it.cidr.toString() != cidr.toString() } +
                        IpRule(cidr, route, sensitive),
            )
        }
    }

    /**
     * Removal relies on IpRule equality. If no rule matches, the list is unchanged but the store
     * is still written.
     */
    override fun removeIp(rule: IpRule) = updatePolicy { p -> p.copy(ips = p.ips - rule) }

    override fun addDomainRule(
        raw: String,
        route: Route,
        sensitive: Boolean,
    ) {
        val domain = runCatching { DomainName.parse(raw) }.getOrNull()
        if (domain == null) {
            state.update { it.copy(error = R.string.domain_invalid) }
            return
        }
        // Same replace-then-append pattern as addIp, matched on the parsed domain, so each domain
        // keeps at most one rule.
        updatePolicy { p ->
            p.copy(
                domainRules =
                    p.domainRules.filter { it.domain != domain } +
                        DomainRule(domain, route, sensitive),
            )
        }
    }

    override fun removeDomainRule(rule: DomainRule) = updatePolicy { p -> p.copy(domainRules = p.domainRules - rule) }

    override fun defaultRoute(route: Route) = updatePolicy { p -> p.copy(defaultRoute = route) }

    override fun contentFilter(
        filter: ContentFilter,
        enabled: Boolean,
    ) = updatePolicy { p ->
        if (filter == ContentFilter.ADS) {
            p.copy(adBlocking = enabled)
        } else {
            p.copy(
                contentFilters =
                    if (enabled) {
                        p.contentFilters + filter
                    } else {
                        p.contentFilters - filter
                    },
            )
        }
    }

    override fun addDomain(raw: String) {
        val domain = runCatching { DomainName.parse(raw) }.getOrNull()
        if (domain == null) {
            state.update { it.copy(error = R.string.domain_invalid) }
            return
        }
        updatePolicy { p -> p.copy(blockedDomains = p.blockedDomains + domain) }
    }

    override fun removeDomain(domain: String) = updatePolicy { p -> p.copy(blockedDomains = p.blockedDomains - domain) }

    override fun allowDomain(raw: String) {
        val domain = runCatching { DomainName.parse(raw) }.getOrNull()
        if (domain == null) {
            state.update { it.copy(error = R.string.domain_invalid) }
            return
        }
        updatePolicy { p -> p.copy(allowedDomains = p.allowedDomains + domain) }
    }

    override fun removeAllowedDomain(domain: String) =
        updatePolicy { p -> p.copy(allowedDomains = p.allowedDomains - domain) }

    override fun filterExemptApp(
        packageName: String,
        exempt: Boolean,
    ) = updatePolicy { p ->
        p.copy(
            filterExemptApps =
                if (exempt) {
                    p.filterExemptApps + packageName
                } else {
                    p.filterExemptApps - packageName
                },
        )
    }

    override fun killSwitch(mode: KillSwitchMode) = updatePolicy { p -> p.copy(killSwitch = mode) }

    override fun bypassLan(enabled: Boolean) = updatePolicy { p -> p.copy(bypassLan = enabled) }

    override fun nodeIpMode(mode: NodeIpMode) = updatePolicy { p -> p.copy(nodeIpMode = mode) }

    /**
     * Any existing rule for the package is dropped first, so each package keeps a single rule,
     * placed last.
     */
    override fun appRule(
        packageName: String,
        route: Route,
        sensitive: Boolean,
    ) = updatePolicy { p ->
        p.copy(
            apps =
                p.apps.filterNot { it.packageName == packageName } +
                    AppRule(packageName, route, sensitive),
        )
    }

    /**
     * Returns at once; the change runs later inside the coroutine. The lambda receives the
     * freshest policy only because it runs under the lock.
     */
    private fun updatePolicy(change: (Policy) -> Policy) {
        scope.launch {
            writes.withLock {
                val next = change(state.value.policy)
                // The store write is moved to Dispatchers.IO so it does not run on the caller's
                // dispatcher.
                runCatching { withContext(Dispatchers.IO) { store.write(next) } }
                    .onSuccess { state.update { s -> s.copy(policy = next, error = null) } }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        // The previous policy stays in state, so the screen keeps showing what was
                        // last saved successfully.
                        state.update { it.copy(error = R.string.save_failed) }
                    }
            }
        }
    }
}
