/*
 * Persists the signed-in session as JSON in a vault file, next to a `managed` preference flag that
 * says account mode is on. write and invalidate change the vault and then refresh the home-screen
 * widgets. Every query (noServerMode, presence, effectivePolicy, connectionProfiles) first needs
 * `managed`, then re-reads and parses the vault. Each call therefore reflects the latest write but
 * pays for a full read. Clearing the session without clearing the flag (invalidate) makes those
 * queries fall back to their empty or own results.
 */
package net.veldevel.android.account

import android.content.Context
import net.veldevel.android.ProfileVault
import net.veldevel.android.location.MockLocationService
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.SangWidgetBase
import net.veldevel.policy.OfficePresence
import net.veldevel.policy.Policy
import net.veldevel.policy.VlessImporter
import net.veldevel.policy.VlessProfile
import net.veldevel.policy.WayIn
import net.veldevel.policy.throughDns
import org.json.JSONArray
import org.json.JSONObject

/// Persistent signed-in state: the session JSON in the vault,
/// and the `managed` flag in prefs.
class AccountStore(context: Context) : SessionStorage {
    /**
     * In the code shown, this file holds only the `managed` flag.
     */
    private val prefs = context.getSharedPreferences("account-mode", Context.MODE_PRIVATE)
    private val vault = ProfileVault(context, "account.bin", "sang-account-aes256-v1")
    private val appContext = context.applicationContext

    /// Refreshes all installed Sang widgets; failures are ignored.
    private fun widgetsChanged() {
        // runCatching swallows any exception, so a widget failure never fails a session write or
        // invalidation.
        runCatching { SangWidgetBase.refreshAll(appContext) }
    }

    /**
     * Defaults to false when it was never written, so a fresh install starts outside managed mode.
     */
    override val managed: Boolean
        get() = prefs.getBoolean("managed", false)

    override fun write(session: AccountSession) {
        // Without an active subscription, stop any running mock-location service.
        if (!session.user.subscriptionActive) {
            MockLocationService.stop(appContext)
        }
        // The flag first. commit() — a failed write must throw, not
        // vanish behind apply().
        check(prefs.edit().putBoolean("managed", true).commit())
        // With org.json, putting a null value removes the key, so a null selectedId or uri is
        // simply absent. read then gets "" from optString and maps it back to null.
        val body = JSONObject()
            .put("token", session.token)
            .put("expiresAt", session.expiresAt)
            .put("user", userJson(session.user))
            .put(
                "servers",
                JSONArray(session.servers.map {
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("host", it.host)
                        .put("port", it.port)
                        .put("ready", it.ready)
                        .put("org", it.org)
                        .put("enterprise", it.enterprise)
                        .put("orgLogo", it.orgLogo)
                        .put(
                            "region",
                            JSONObject()
                                .put("id", it.regionId)
                                .put("name", it.regionName)
                                .put("flag", it.regionFlag),
                        )
                }),
            )
            .put("selectedId", session.selectedId)
            .put("uri", session.uri)
            .put("links", JSONObject(session.links))
            .put("policies", JSONObject(session.policies))
            .put("presence", JSONObject(session.presence))
        // The flag was committed first. If this write fails, managed stays true while read still
        // returns the previous body, or null if there was none.
        vault.write(body.toString())
        widgetsChanged()
    }

    /**
     * Returns null only when the vault is empty. A body missing token, expiresAt, user or servers
     * makes the get calls throw JSONException instead.
     */
    override fun read(): AccountSession? {
        val raw = vault.read() ?: return null
        val body = JSONObject(raw)
        return AccountSession(
            token = body.getString("token"),
            expiresAt = body.getLong("expiresAt"),
            user = parseUser(body.getJSONObject("user")),
            servers = parseServers(body.getJSONArray("servers")),
            selectedId = body.optString("selectedId").takeIf { it.isNotEmpty() },
            uri = body.optString("uri").takeIf { it.isNotEmpty() },
            links = body.optJSONObject("links")?.let { links ->
                links.keys().asSequence().associateWith { links.getString(it) }
            } ?: emptyMap(),
            policies = body.optJSONObject("policies")?.let { policies ->
                policies.keys().asSequence().associateWith { policies.getString(it) }
            } ?: emptyMap(),
            presence = body.optJSONObject("presence")?.let { rules ->
                rules.keys().asSequence().associateWith { rules.getString(it) }
            } ?: emptyMap(),
        )
    }

    /// Drops the session; the `managed` flag stays.
    override fun invalidate() {
        // Stop any running mock-location service first.
        MockLocationService.stop(appContext)
        // The managed flag is left set. Callers still see managed mode, but read returns null
        // until the next write.
        vault.delete()
        widgetsChanged()
    }

    /// Sign out: session and flag both go, back to manual mode.
    fun useManual() {
        vault.delete()
        // commit is used here for the same reason as in write. The vault is cleared before the
        // flag changes.
        check(prefs.edit().putBoolean("managed", false).commit())
    }

    /// "none" selected and still valid.
    fun noServerMode(): Boolean {
        // Expiry is kept in seconds and must be strictly in the future. With expiresAt 1000 and a
        // current time of 1000 seconds, this already counts as expired.
        if (!managed) return false
        val session = read() ?: return false
        return session.selectedId == "none" &&
            session.expiresAt > System.currentTimeMillis() / 1000
    }

    /// The first connection profile of the active managed session, if any.
    fun connectionProfile(): VlessProfile? = connectionProfiles().firstOrNull()

    /**
     * Returns the token, the selected server id and its parsed rule. The result is null when not
     * managed, when there is no session, or when the selected server has no rule.
     */
    fun presence(): Triple<String, String, OfficePresence>? {
        if (!managed) return null
        val session = read() ?: return null
        val rule = session.presenceRule() ?: return null
        // selectedId cannot be null here, because presenceRule returns null without it. The elvis
        // only satisfies the type.
        return Triple(session.token, session.selectedId ?: return null, rule)
    }

    /// The selected ready node's org policy, keeping the device's own
    /// node-IP mode; the own policy when there is none.
    fun effectivePolicy(own: Policy): Policy {
        if (!managed) return own
        val policy = read()?.orgPolicy()?.policy ?: return own
        // Only the node-IP mode comes from the device's policy; every other setting comes from the
        // org policy.
        return policy.copy(nodeIpMode = own.nodeIpMode)
    }

    /// The connection profiles of the active managed session. Empty when
    /// the session is expired or may not connect, no ready node is
    /// selected, or any profile's exit doesn't point at the selected node.
    fun connectionProfiles(): List<VlessProfile> {
        if (!managed) return emptyList()
        val session = read() ?: return emptyList()
        // Uses the same seconds-based, strictly-future expiry check as noServerMode.
        if (session.expiresAt <= System.currentTimeMillis() / 1000 || !session.mayConnect) {
            return emptyList()
        }
        // The "none" mode also ends here, because no node has that id.
        val node = session.selected?.takeIf { it.ready } ?: return emptyList()
        // A null uri gives no profiles. A single link may expand to several profiles.
        val profiles = session.uri?.let { VlessImporter.parseAll(it) }.orEmpty()
            .filter { profile ->
                val indirect = profile.indirect ?: return@filter true
                // Indirect profiles are dropped whenever indirect connection is off for this
                // device. Direct profiles always pass this filter.
                if (!ConnectionMethod.indirect(appContext)) return@filter false
                // The relay must be a listed, ready node. For non-CDN routes, its host must also
                // equal the profile's server.
                session.servers.any { relay ->
                    relay.id == indirect.relayId &&
                        relay.ready &&
                        (profile.way == WayIn.CDN || relay.host == profile.server)
                }
            }
        // Every exit must be a CDN or DNS route, or reach the selected node
        // directly (on its port, unless the protocol uses its own).
        val pinned = profiles
            .map { it.indirect?.exit ?: it }
            .all { exit ->
                exit.way == WayIn.CDN ||
                    exit.way.throughDns ||
                    (exit.server == node.host &&
                        (exit.way == WayIn.HYSTERIA ||
                            exit.way == WayIn.SHADOWSOCKS ||
                            exit.way == WayIn.WIREGUARD ||
                            exit.port == node.port))
            }
        // The check is all-or-nothing. For a node at h:443, a direct profile exiting to h:8443
        // over another protocol empties the whole list, while a Hysteria exit to h:8443 passes.
        return if (pinned) profiles else emptyList()
    }
}
