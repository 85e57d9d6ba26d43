/*
 * Holds an immutable snapshot of the signed-in account and works out what the selected server
 * allows. The selection is kept only as an id, so `selected` looks the node up in `servers` on
 * each read, and the id "none" stands for the account's own mode with no server. Changes go
 * through `with`, which builds a new instance. The per-server maps are keyed by node id and are
 * read only for the selected node; links and policies are also read only once that node is ready.
 */
package net.veldevel.android.account

import net.veldevel.policy.OfficePresence
import net.veldevel.policy.OrgPolicy

/// The signed-in account. `uri` is the vless link of the server
/// chosen via `selectedId`.
class AccountSession(
    val token: String,
    val expiresAt: Long,
    val user: AccountUser,
    val servers: List<ServerNode>,
    /// Selected server id, or "none" = the account's own tunnel mode.
    val selectedId: String?,
    /// The selected node's vless link.
    val uri: String? = null,
    /// Saved vless links per node id.
    val links: Map<String, String> = emptyMap(),
    /// Org policies by server id, read by `orgPolicy()` for the
    /// selected server.
    val policies: Map<String, String> = emptyMap(),
    /// Office-presence rules by server id.
    val presence: Map<String, String> = emptyMap(),
    val rotationRequested: Boolean = false,
) {
    /**
     * Null when selectedId is null or "none", or when it matches no server. If two nodes share the
     * id, the first one wins.
     */
    val selected: ServerNode?
        get() = servers.firstOrNull { it.id == selectedId }
    /**
     * Passes every constructor field through. A field added to the constructor must also be added
     * here, or copies silently reset it to its default.
     */
    fun with(
        user: AccountUser = this.user,
        servers: List<ServerNode> = this.servers,
        selectedId: String? = this.selectedId,
        uri: String? = this.uri,
        expiresAt: Long = this.expiresAt,
        links: Map<String, String> = this.links,
        token: String = this.token,
        policies: Map<String, String> = this.policies,
        presence: Map<String, String> = this.presence,
        rotationRequested: Boolean = this.rotationRequested,
    ) =
        AccountSession(token, expiresAt, user, servers, selectedId, uri, links, policies, presence, rotationRequested)

    /// The selected server's office-presence rule.
    fun presenceRule(): OfficePresence? =
        selectedId?.let { id -> presence[id]?.let { OfficePresence.parse(it) } }

    /// The selected READY node's org policy, if any. A node that is not
    /// ready yet has no org policy; an unparsable policy counts as none.
    fun orgPolicy(): OrgPolicy? {
        // A stored policy for a node that is not ready is ignored, not just deferred.
        val node = selected?.takeIf { it.ready } ?: return null
        // Parse failures are swallowed, so a malformed stored policy acts like a missing one
        // instead of throwing to the caller.
        return policies[node.id]?.let { runCatching { OrgPolicy.parse(it) }.getOrNull() }
    }

    /// Enterprise servers are usable without the user's subscription.
    /// Consumer servers need it to be active.
    fun canUseServer(node: ServerNode): Boolean =
        node.isEnterprise || user.subscriptionActive

    /// Whether the currently-selected server mode is usable right now.
    val selectedModeAllowed: Boolean
        get() = selectedId == "none" || selected?.let(::canUseServer) == true

    /// Whether the managed session is usable for the currently selected
    /// server mode. "Own" needs no server. Enterprise servers are usable
    /// regardless of the shared subscription state; consumer servers need
    /// both an eligible user and an active subscription.
    val mayConnect: Boolean
        get() = selectedId == "none" || selected?.let {
            // canUseServer is already true for enterprise nodes, so this really asks for a
            // consumer node to have both an active subscription and an eligible user. For example,
            // an active subscription with eligible false makes selectedModeAllowed true but this
            // false.
            it.isEnterprise || (canUseServer(it) && user.eligible)
        } == true

    /// True while the account's own mode ("none") is selected.
    val noServerSelected: Boolean get() = selectedId == "none"

    /// Saved fallback link — only for a selected node that is ready.
    fun savedLink(): String? = selected?.takeIf { it.ready }?.let { links[it.id] }
}
