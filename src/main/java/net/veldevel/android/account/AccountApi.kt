package net.veldevel.android.account

import android.content.Context
import android.os.Build
import java.net.URLEncoder
import net.veldevel.android.R
import net.veldevel.android.subscription.PurchaseOrder
import net.veldevel.android.subscription.ShopGateway
import net.veldevel.android.subscription.SubscriptionApi
import net.veldevel.android.update.ReleaseGateway
import net.veldevel.android.update.ReleaseInfo
import net.veldevel.android.update.parseRelease
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.EchConfig
import net.veldevel.policy.OfficePresence
import net.veldevel.policy.OrgLogo
import net.veldevel.policy.OrgPolicy
import net.veldevel.policy.VlessImporter
import net.veldevel.policy.WayIn
import net.veldevel.policy.throughDns
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the account API. Every call is blocking and failures surface as
 * [AccountFailure] or other exceptions.
 */
class AccountApi private constructor(
    private val client: ApiClient,
    private val context: Context? = null,
) : AccountGateway, ReleaseGateway, UsageGateway, DevicesGateway, FavouritesGateway, ProfileGateway, ShopGateway {

    private val subscriptionApi = SubscriptionApi(client)

    /**
     * Only the application context is kept, so this long-lived client does not hold an Activity.
     */
    constructor(context: Context) : this(ApiClient(context), context.applicationContext)

    /**
     * days is clamped, for example 0 becomes 1 and 365 becomes 90.
     */
    override fun history(token: String, days: Int): UsageHistory =
        parseUsage(client.request("GET", "/api/v1/usage/history?days=${days.coerceIn(1, 90)}", token))

    override fun count(token: String): DeviceCount =
        parseCount(client.request("GET", "/api/v1/devices", token))

    override fun change(token: String, add: Set<String>, remove: Set<String>): Set<String> {
        // With nothing to add or remove, this is a plain read of the current favourites.
        val response = if (add.isEmpty() && remove.isEmpty()) {
            client.request("GET", "/api/v1/favourites", token)
        } else {
            val body = JSONObject()
                .put("add", JSONArray(add.toList()))
                .put("remove", JSONArray(remove.toList()))
                .toString()
            client.request("POST", "/api/v1/favourites", token, body)
        }
        return parseFavourites(response)
    }

    override fun devices(token: String): DeviceBook =
        parseDevices(client.request("GET", "/api/v1/devices/list", token))

    override fun remove(token: String, id: String) {
        // Only letters and digits survive, capped at 32, for example "ab-12/x" becomes "ab12x". An
        // id with none of them yields an empty path segment.
        val safeId = id.filter { it.isLetterOrDigit() }.take(32)
        client.request("DELETE", "/api/v1/devices/$safeId", token)
    }

    override fun rename(token: String, name: String) {
        val body = JSONObject().put("name", name).toString()
        client.request("POST", "/api/v1/devices/current", token, body)
    }

    override fun setNickname(token: String, nickname: String): String {
        val body = JSONObject().put("nickname", nickname).toString()
        return client.request("POST", "/api/v1/profile", token, body)
            .optString("nickname", nickname)
    }

    /**
     * Whether this failure means the OPAQUE endpoints aren't usable, so the legacy
     * path should run.
     */
    private fun AccountFailure.withoutOpaque() =
        status == 404 || status == 405 || code == "opaque_unavailable"

    /**
     * Drive OPAQUE login against the current credential to obtain a single-use
     * proof for a secret change. Returns null when this build, endpoint or
     * credential can't do OPAQUE, so the caller falls back to sending the
     * password. Wrong password → AccountFailure thrown.
     */
    private fun prove(token: String, password: String): String? {
        // Returns before any network call when this build has no OPAQUE.
        if (!Opaque.available) return null
        val started = Opaque.split(Opaque.loginStart(password)) ?: return null
        // Only "this endpoint can't do OPAQUE" degrades to the caller's
        // fallback; other failures propagate.
        val start = try {
            val body = JSONObject().put("request", Opaque.b64(started.request)).toString()
            client.request("POST", "/api/v1/opaque/proof/start", token, body)
        } catch (error: AccountFailure) {
            // An account without an OPAQUE record ("opaque_not_set") also returns null, so the
            // caller sends the password instead.
            if (error.withoutOpaque() || error.code == "opaque_not_set") return null
            throw error
        }
        // A finish blob that can't be produced means the password was wrong.
        val finish = Opaque.loginFinish(started.handle, password, Opaque.unb64(start.getString("response")))
            ?: throw AccountFailure(R.string.err_wrong_password)
        val done = JSONObject()
            .put("loginId", start.getString("loginId"))
            .put("finalization", Opaque.b64(finish))
            .toString()
        val ticket = client.request("POST", "/api/v1/opaque/proof/finish", token, done)
        return ticket.getString("ticket")
    }

    /**
     * Best-effort upgrade of a legacy password account to an OPAQUE record,
     * right after a successful legacy login. Every failure here is swallowed.
     */
    private fun moveToOpaque(token: String, password: String) {
        val available = Opaque.available
        runCatching {
            // runCatching is inline, so these returns leave moveToOpaque itself, not just the
            // lambda. Only exceptions are swallowed; Opaque.available is read above, outside the
            // catch.
            if (!available) return
            val started = Opaque.split(Opaque.registerStart(password)) ?: return
            val begin = JSONObject().put("request", Opaque.b64(started.request)).toString()
            val registrationResponse = client.request("POST", "/api/v1/opaque/password/start", token, begin)
            val upload = Opaque.registerFinish(started.handle, password, Opaque.unb64(registrationResponse.getString("response")))
                ?: return
            val body = JSONObject()
                .put("upload", Opaque.b64(upload))
                .put("password", password)
                .toString()
            client.request("POST", "/api/v1/opaque/password/finish", token, body)
        }
    }

    override fun setEmail(token: String, password: String, email: String): String {
        val proof = prove(token, password)
        val body = if (proof != null) {
            JSONObject().put("proof", proof).put("email", email)
        } else {
            // No OPAQUE proof available: fall back to sending the password.
            JSONObject().put("password", password).put("email", email)
        }
        return client.request("POST", "/api/v1/email", token, body.toString())
            .optString("email", email)
    }

    override fun deleteAccount(token: String, password: String) {
        val proof = prove(token, password)
        val body = if (proof != null) {
            JSONObject().put("proof", proof)
        } else {
            // No OPAQUE proof available: fall back to sending the password.
            JSONObject().put("password", password)
        }
        client.request("POST", "/api/v1/account/delete", token, body.toString())
    }

    override fun forgotPassword(username: String) {
        val body = JSONObject().put("username", username).toString()
        client.request("POST", "/api/v1/password/forgot", body = body)
    }

    /**
     * Resets the password with a one-time code instead of a session, over
     * OPAQUE when available.
     */
    override fun resetPassword(username: String, code: String, new: String) {
        if (Opaque.available) {
            val started = Opaque.split(Opaque.registerStart(new))
            if (started != null) {
                // Only "no OPAQUE on this endpoint" degrades to the legacy
                // reset; other failures are reported.
                val start = try {
                    val body = JSONObject()
                        .put("username", username)
                        .put("request", Opaque.b64(started.request))
                        .toString()
                    client.request("POST", "/api/v1/opaque/reset/start", body = body)
                } catch (error: AccountFailure) {
                    if (error.withoutOpaque()) null else throw error
                }
                if (start != null) {
                    // After the reset start succeeded, a failed upload throws rather than falling
                    // back; the legacy reset only runs when OPAQUE is unavailable, the split
                    // fails, or the endpoint reports no OPAQUE.
                    val upload = Opaque.registerFinish(
                        started.handle, new, Opaque.unb64(start.getString("response")),
                    ) ?: throw AccountFailure(R.string.account_network_error)
                    val body = JSONObject()
                        .put("username", username)
                        .put("code", code)
                        .put("upload", Opaque.b64(upload))
                        .toString()
                    client.request("POST", "/api/v1/opaque/reset/finish", body = body)
                    return
                }
            }
        }
        val body = JSONObject()
            .put("username", username)
            .put("code", code)
            .put("new", new)
            .toString()
        client.request("POST", "/api/v1/password/reset", body = body)
    }

    override fun changePassword(token: String, current: String, new: String) {
        // With an OPAQUE proof the record is swapped using that proof;
        // without one the legacy current+new body is posted instead.
        val proof = prove(token, current)
        if (proof != null) {
            // Once a proof exists, OPAQUE is known to work for this account, so later failures
            // throw instead of falling back to the legacy body.
            val started = Opaque.split(Opaque.registerStart(new))
                ?: throw AccountFailure(R.string.account_network_error)
            val begin = JSONObject().put("request", Opaque.b64(started.request)).toString()
            val registration = client.request("POST", "/api/v1/opaque/password/start", token, begin)
            val upload = Opaque.registerFinish(started.handle, new, Opaque.unb64(registration.getString("response")))
                ?: throw AccountFailure(R.string.account_network_error)
            val done = JSONObject()
                .put("upload", Opaque.b64(upload))
                .put("ticket", proof)
                .toString()
            client.request("POST", "/api/v1/opaque/password/finish", token, done)
            return
        }
        val body = JSONObject()
            .put("current", current)
            .put("new", new)
            .toString()
        client.request("POST", "/api/v1/password", token, body)
    }

    /**
     * Describe this device to the account so it shows meaningfully in Devices
     * and Active sessions. Best-effort: once a call succeeds, later calls in
     * this process do nothing, and a failure never blocks the account flow.
     */
    private fun describeDevice(token: String) {
        // The flag lives in the companion object, so it is process-wide: after one success, the
        // device is not described again, even for a different account or token.
        if (described) return
        runCatching {
            val body = JSONObject()
                .put("defaultName", deviceName())
                .put("kind", deviceKind())
                .put("os", deviceOs())
                .toString()
            client.request("POST", "/api/v1/devices/current", token, body)
            described = true
        }
    }

    private fun deviceName(): String = deviceLabel(Build.MANUFACTURER, Build.MODEL)

    /** `tablet` for sw >= 600dp, otherwise `phone`. */
    private fun deviceKind(): String {
        // Without a context, or configuration, the width is 0, so the device reports as a phone.
        val smallest = context?.resources?.configuration?.smallestScreenWidthDp ?: 0
        return if (smallest >= 600) "tablet" else "phone"
    }

    private fun deviceOs(): String = "Android ${Build.VERSION.RELEASE}"

    /** Builds a session from a login/signup finish response. */
    private fun openedSession(json: JSONObject): AccountSession =
        AccountSession(
            token = json.getString("token"),
            expiresAt = System.currentTimeMillis() / 1000 + json.getLong("expiresIn"),
            user = json.getJSONObject("user").let(::parseUser),
            servers = emptyList(),
            selectedId = null,
        )

    override fun login(username: String, password: String): AccountSession {
        if (Opaque.available) {
            val login = Opaque.split(Opaque.loginStart(password))
            if (login != null) {
                // Only "no OPAQUE on this endpoint" takes the legacy password
                // path; every other failure is reported.
                val start = try {
                    val body = JSONObject()
                        .put("username", username)
                        .put("request", Opaque.b64(login.request))
                        .toString()
                    client.request("POST", "/api/v1/opaque/login/start", body = body)
                } catch (error: AccountFailure) {
                    if (error.withoutOpaque()) null else throw error
                }
                // A start response flagged "legacy" means the account has no OPAQUE record yet. It
                // falls through to the password login, which then tries moveToOpaque.
                start?.takeUnless { it.optBoolean("legacy") }?.let { opened ->
                    val finalization = Opaque.loginFinish(
                        login.handle, password, Opaque.unb64(opened.getString("response")),
                    ) ?: throw AccountFailure(R.string.sign_in_invalid)
                    val finish = JSONObject()
                        .put("loginId", opened.getString("loginId"))
                        .put("finalization", Opaque.b64(finalization))
                        .put("device", deviceName())
                        .put("deviceKind", deviceKind())
                        .put("deviceOs", deviceOs())
                        .toString()
                    return refresh(
                        openedSession(client.request("POST", "/api/v1/opaque/login/finish", body = finish)),
                    )
                }
            }
        }
        // Legacy password login; only after it succeeded is the account moved
        // to OPAQUE, and a failed move never affects the login.
        val session = legacyLogin(username, password)
        // Runs only after legacyLogin, including its refresh, has succeeded; moveToOpaque swallows
        // its own failures.
        moveToOpaque(session.token, password)
        return session
    }

    private fun legacyLogin(username: String, password: String): AccountSession {
        val body =
            JSONObject()
                .put("username", username)
                .put("password", password)
                .put("device", deviceName())
                .put("deviceKind", deviceKind())
                .put("deviceOs", deviceOs())
                .toString()
        val json = client.request("POST", "/api/v1/login", body = body)
        return refresh(
            AccountSession(
                token = json.getString("token"),
                expiresAt = System.currentTimeMillis() / 1000 + json.getLong("expiresIn"),
                user = json.getJSONObject("user").let(::parseUser),
                servers = emptyList(),
                selectedId = null,
            ),
        )
    }

    override fun signup(username: String, password: String, email: String): AccountSession {
        if (Opaque.available) {
            val registration = Opaque.split(Opaque.registerStart(password))
            if (registration != null) {
                val start = try {
                    val body = JSONObject()
                        .put("username", username)
                        .put("request", Opaque.b64(registration.request))
                        .toString()
                    client.request("POST", "/api/v1/opaque/signup/start", body = body)
                } catch (error: AccountFailure) {
                    if (error.withoutOpaque()) null else throw error
                }
                if (start != null) {
                    val registrationUpload = Opaque.registerFinish(
                        registration.handle, password, Opaque.unb64(start.getString("response")),
                    ) ?: throw AccountFailure(R.string.account_network_error)
                    val finish = JSONObject()
                        .put("signupId", start.getString("signupId"))
                        .put("upload", Opaque.b64(registrationUpload))
                        .put("email", email)
                        .put("device", deviceName())
                        .put("deviceKind", deviceKind())
                        .put("deviceOs", deviceOs())
                        .toString()
                    // Signup results, OPAQUE or legacy, do not go through refresh, so they come
                    // back with no servers and without describing the device.
                    return openedSession(client.request("POST", "/api/v1/opaque/signup/finish", body = finish))
                }
            }
        }
        return legacySignup(username, password, email)
    }

    private fun legacySignup(username: String, password: String, email: String): AccountSession {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("email", email)
            .put("device", deviceName())
            .put("deviceKind", deviceKind())
            .put("deviceOs", deviceOs())
            .toString()
        val json = client.request("POST", "/api/v1/signup", body = body)
        return AccountSession(
            token = json.getString("token"),
            expiresAt = System.currentTimeMillis() / 1000 + json.getLong("expiresIn"),
            user = json.getJSONObject("user").let(::parseUser),
            servers = emptyList(),
            selectedId = null,
        )
    }

    override fun refresh(session: AccountSession): AccountSession {
        var currentToken = session.token
        // /me is always called with the old token; only calls after rotation use currentToken.
        val me = client.request("GET", "/api/v1/me", session.token)
        // Rotate the bearer token only on the server's say-so. A refused,
        // malformed, or unreachable rotation leaves the working token in place.
        if (me.optBoolean("rotateToken")) {
            val rotated =
                runCatching {
                    client.request("POST", "/api/v1/session/rotate", session.token, "{}").getString("token")
                }.getOrNull()
            // A rotated token is adopted only if it is 32 to 256 characters long; anything else
            // keeps the current token.
            if (rotated != null && rotated.length in 32..256) currentToken = rotated
        }
        val user = parseUser(me)
        describeDevice(currentToken)
        val serversJson = client.request("GET", "/api/v1/servers", currentToken).getJSONArray("servers")
        val servers = parseServers(serversJson)
        syncLogos(currentToken, servers)

        var selectedId = session.selectedId
        // "none" is kept as an explicit no-server choice. Any other id that is no longer listed is
        // cleared, and a cleared choice falls back to the first ready server, or null if none is
        // ready.
        if (selectedId != null && selectedId != "none" && servers.none { it.id == selectedId }) selectedId = null
        if (selectedId == null) selectedId = servers.firstOrNull { it.ready }?.id

        // Re-read each healthy server's config on every refresh; a failed read
        // for one server keeps its last known link where appropriate.
        val (links, policies, presence) = refreshLinks(session.with(token = currentToken), servers)
        // The server's session expiry wins; without it, the previous expiry is kept.
        val expiresAt = me.optLong("sessionExpiresAt", session.expiresAt)
        val selectedLink = selectedId?.takeIf { it != "none" }?.let { links[it] }
        if (selectedLink != null) {
            return session.with(user, servers, selectedId, selectedLink, expiresAt, links, currentToken, policies, presence)
        }
        // The old uri is reused only when the selection did not change and is not "none";
        // otherwise the session carries no uri.
        val uri = session.uri.takeIf { selectedId == session.selectedId && selectedId != "none" }
        return session.with(user, servers, selectedId, uri, expiresAt, links, currentToken, policies, presence)
    }

    /**
     * Best-effort logo sync for enterprise servers. A body whose echoed
     * version disagrees with the list, or that [OrgLogo.decode] rejects, is
     * dropped; logos no longer listed are pruned from the cache.
     */
    private fun syncLogos(token: String, servers: List<ServerNode>) {
        // Without a context, no logo is fetched and the cache is not pruned.
        val context = context ?: return
        val cache = OrgLogoCache(context)
        val wanted = servers.filter { it.isEnterprise && OrgLogo.isVersion(it.orgLogo) }
        for (server in wanted) {
            if (cache.has(server.orgLogo)) continue
            runCatching {
                val path = "/api/v1/servers/${URLEncoder.encode(server.id, "UTF-8")}/logo"
                val body = client.request("GET", path, token)
                if (body.optString("version") == server.orgLogo) {
                    OrgLogo.decode(body.optString("mime"), body.optString("data"))
                        ?.let { cache.save(server.orgLogo, it) }
                }
            }
        }
        // Pruning keeps every wanted version, cached or just fetched, and drops the rest, even
        // when some fetches above failed.
        cache.prune(wanted.map { it.orgLogo }.toSet())
    }

    /**
     * Re-fetch each healthy server's config, while keeping the last known link
     * for any server that isn't ready or is unreachable.
     */
    private fun refreshLinks(
        session: AccountSession,
        servers: List<ServerNode>,
    ): Triple<Map<String, String>, Map<String, String>, Map<String, String>> {
        // The maps are rebuilt from the current server list, so entries for servers that are no
        // longer listed are dropped.
        val links = LinkedHashMap<String, String>()
        val policies = LinkedHashMap<String, String>()
        val presence = LinkedHashMap<String, String>()
        for (server in servers) {
            val previousLink = session.links[server.id]
            val previousPolicy = session.policies[server.id]
            val previousPresence = session.presence[server.id]
            if (!server.ready) {
                previousLink?.let { links[server.id] = it }
                previousPolicy?.let { policies[server.id] = it }
                previousPresence?.let { presence[server.id] = it }
                continue
            }
            try {
                val fetched = fetchLink(session.token, server)
                links[server.id] = fetched.link
                fetched.policy?.let { policies[server.id] = it }
                fetched.presence?.let { presence[server.id] = it }
            } catch (error: AccountFailure) {
                // A 401 means the session itself is dead: surface it at once
                // instead of failing the same way for every other server.
                if (error.unauthorized) throw error
                if (error.unreachable) {
                    previousLink?.let { links[server.id] = it }
                    previousPolicy?.let { policies[server.id] = it }
                    previousPresence?.let { presence[server.id] = it }
                }
                // Other API errors drop the stale link.
            } catch (_: Exception) {
                // Other failures (malformed config, etc.): drop the link.
            }
        }
        return Triple(links, policies, presence)
    }

    private fun wayOf(link: String): WayIn? = runCatching { VlessImporter.parse(link).way }.getOrNull()

    /**
     * Accept an optional rung ONLY if it parses as the transport it claims —
     * a corrupt or relabelled field never enters the cache.
     */
    private fun keepWay(link: String, way: WayIn): String? = link.takeIf { it.isNotEmpty() && wayOf(it) == way }

    /**
     * The WireGuard rung with the server's issued IPv6 address folded in as an
     * `&ip6=` query parameter, plus `&https-reliable=1` for a reliable HTTPS
     * rung. The link is left untouched when there is nothing to add or the
     * result doesn't parse.
     */
    private fun wireguardLink(node: JSONObject, field: String): String {
        val link = node.optString(field)
        val address = node.optString("wireguard_ipv6_address")
        val reliable = field == "wireguard_https" && node.optBoolean("wireguard_https_reliable")
        if (link.isEmpty() || (address.isEmpty() && !reliable)) return link
        return try {
            val cut = link.indexOf('#')
            val base = link.take(if (cut < 0) link.length else cut)
            val fragment = if (cut < 0) "" else link.drop(cut + 1)
            val query = buildString {
                // For example, "h?a=1#tag" with address "fd00::2" becomes
                // "h?a=1&ip6=fd00%3A%3A2#tag".
                if (address.isNotEmpty()) append("&ip6=").append(URLEncoder.encode(address, "UTF-8"))
                if (reliable) append("&https-reliable=1")
            }
            val joined = base + query + if (cut < 0) "" else "#$fragment"
            // This parse is only a check; if it throws, the untouched link is returned.
            VlessImporter.parse(joined)
            joined
        } catch (_: Throwable) {
            link
        }
    }

    private fun fetchLink(
        token: String,
        server: ServerNode,
    ): Fetched {
        val serverId = URLEncoder.encode(server.id, "UTF-8")
        // Without a context, indirect is always false.
        val indirect = context != null && ConnectionMethod.indirect(context)
        val cfg =
            client.request(
                "GET",
                "/api/v1/connection?server_id=$serverId&indirect=$indirect",
                token,
            )
        // Adopt an in-band ECH update before anything else, so it applies even
        // when the links below are unusable.
        cfg.optString("ech").takeIf { it.isNotEmpty() }?.let { raw ->
            context?.let { EchConfig.adopt(it, raw) }
        }
        val uri = cfg.getString("uri")
        // The optional REALITY rung is kept only if it parses.
        val reality =
            cfg.optString("reality").takeIf {
                it.isNotEmpty() && runCatching { VlessImporter.parse(it) }.isSuccess
            }
        // Every other optional rung is kept only if it parses AS THAT
        // transport, so a response can't relabel the egress of a rung.
        val hysteria =
            listOf("hysteria_obfs", "hysteria")
                .map { field -> cfg.optString(field) }
                .firstOrNull { it.isNotEmpty() && wayOf(it) == WayIn.HYSTERIA }
        val shadowsocks = keepWay(cfg.optString("shadowsocks"), WayIn.SHADOWSOCKS)
        val wireguard = wireguardLink(cfg, "wireguard").let { keepWay(it, WayIn.WIREGUARD) }
        val cdn = keepWay(cfg.optString("cdn"), WayIn.CDN)
        val dnstunnel = keepWay(cfg.optString("dnstunnel"), WayIn.DNS)
        val soar = keepWay(cfg.optString("soar"), WayIn.SOAR)
        val cotten = keepWay(cfg.optString("cotten"), WayIn.COTTEN)
        val master = keepWay(cfg.optString("master"), WayIn.MASTER)
        // Indirect rungs: at most 24, each of which must carry an indirect route.
        val localEgress =
            cfg.optJSONArray("indirect")?.let { array ->
                require(array.length() <= 24)
                val candidates = (0 until array.length()).map { index -> array.getString(index) }
                for (candidate in candidates) {
                    require(VlessImporter.parse(candidate).indirect != null)
                }
                candidates
            } ?: emptyList()
        // HTTPS-family UDP rungs, each kept only if it is a direct HTTPS UDP
        // link of its own transport.
        val hysteriaHttps =
            cfg.optString("hysteria_https").let { bare ->
                if (bare.isNotEmpty() && cfg.optBoolean("hysteria_https_reliable")) {
                    // The flag goes before the fragment, for example "h?a=1#tag" becomes
                    // "h?a=1&https-reliable=1#tag". The flag is added with "&", so the link is
                    // expected to already carry a query.
                    bare.substringBefore('#') + "&https-reliable=1" +
                        (if ('#' in bare) "#" + bare.substringAfter('#') else "")
                } else {
                    bare
                }
            }.takeIf { link ->
                link.isNotEmpty() &&
                    runCatching {
                        val parsed = VlessImporter.parse(link)
                        parsed.httpsUdpPath != null && parsed.indirect == null && parsed.way == WayIn.HYSTERIA
                    }.getOrDefault(false)
            }
        val wireguardHttps =
            wireguardLink(cfg, "wireguard_https").takeIf { link ->
                link.isNotEmpty() &&
                    runCatching {
                        val parsed = VlessImporter.parse(link)
                        parsed.httpsUdpPath != null && parsed.indirect == null && parsed.way == WayIn.WIREGUARD
                    }.getOrDefault(false)
            }
        // Order matters: it is the order of rungs in the newline-joined link, with REALITY first
        // and the DNS tunnel last.
        val direct = listOfNotNull(reality, hysteria, shadowsocks, wireguard, uri, cdn, soar, cotten, master, dnstunnel)
        val httpsUdp = listOfNotNull(hysteriaHttps, wireguardHttps)
        val ordered =
            (if (cfg.optBoolean("prefer_https_udp")) httpsUdp + direct else direct + httpsUdp) + localEgress
        // The echoed serverId must match the requested server, or the fetch fails.
        require(cfg.getString("serverId") == server.id)
        // Every rung, including indirect ones (checked by their exit profile), must point at this
        // server's host. CDN and DNS-carried rungs are exempt; Hysteria, Shadowsocks and WireGuard
        // need only the host to match, and every other transport must also match the port. One
        // rung that fails this, or fails to parse, fails the whole fetch.
        require(ordered.all {
            val outer = VlessImporter.parse(it)
            val profile = outer.indirect?.exit ?: outer
            profile.way == WayIn.CDN ||
                // CDN and DNS-carried rungs need not point at the edge host.
                profile.way.throughDns ||
                (
                    profile.server == server.host &&
                        (
                            profile.way == WayIn.HYSTERIA ||
                                profile.way == WayIn.SHADOWSOCKS ||
                                profile.way == WayIn.WIREGUARD ||
                                profile.port == server.port
                        )
                )
        })
        // The org policy and office presence are cached only if they parse;
        // a policy the parser rejects fails the fetch.
        val policy =
            cfg.optJSONObject("policy")?.toString()?.takeIf {
                // A policy that parses to null is simply not kept; only an
                // IllegalArgumentException from the parser fails the fetch.
                try {
                    OrgPolicy.parse(it) != null
                } catch (_: IllegalArgumentException) {
                    throw AccountFailure(R.string.org_policy_invalid)
                }
            }
        val presence = cfg.optJSONObject("presence")?.toString()?.takeIf { OfficePresence.parse(it) != null }
        return Fetched(ordered.joinToString("\n"), policy, presence)
    }

    private class Fetched(
        val link: String,
        val policy: String?,
        val presence: String?,
    )

    override fun provision(session: AccountSession): AccountSession {
        val selected = session.selected ?: throw AccountFailure(R.string.select_server)
        if (!selected.ready) throw AccountFailure(R.string.server_unavailable)
        val fetched = fetchLink(session.token, selected)
        /**
         * The selected server's old policy is always removed first, so a fetch without a policy
         * clears it. Unlike refresh, any fetch failure propagates.
         */
        val policies = session.policies - selected.id + listOfNotNull(fetched.policy?.let { selected.id to it })
        val presence = session.presence - selected.id + listOfNotNull(fetched.presence?.let { selected.id to it })
        return session.with(
            uri = fetched.link,
            links = session.links + (selected.id to fetched.link),
            policies = policies,
            presence = presence,
        )
    }

    override fun latest(beta: Boolean): ReleaseInfo =
        client.request("GET", "/api/v1/app/latest" + if (beta) "?beta=1" else "")
            .let(::parseRelease)

    override fun logout(session: AccountSession) {
        client.request("POST", "/api/v1/logout", session.token, "{}")
    }

    private companion object {
        /** Whether this process already described the device to the account. */
        @Volatile
        var described = false
    }

    override fun catalog() = subscriptionApi.catalog()

    override fun currencies() = subscriptionApi.currencies()

    override fun invoices(session: AccountSession) = subscriptionApi.invoices(session)

    override fun invoice(session: AccountSession, id: String) = subscriptionApi.invoice(session, id)

    override fun payMethods(session: AccountSession) = subscriptionApi.payMethods(session)

    override fun createInvoice(
        session: AccountSession,
        chain: String,
        sang: Long,
        key: String,
    ) = subscriptionApi.createInvoice(session, chain, sang, key)

    override fun redeem(
        session: AccountSession,
        code: String,
    ) = subscriptionApi.redeem(session, code)

    override fun buy(
        session: AccountSession,
        order: PurchaseOrder,
    ) = subscriptionApi.buy(session, order)

    override fun turquoise(session: AccountSession) = subscriptionApi.turquoise(session)

    override fun buyTurquoise(
        session: AccountSession,
        gb: Int,
        key: String,
    ) = subscriptionApi.buyTurquoise(session, gb, key)

    override fun changeQuote(
        session: AccountSession,
        order: PurchaseOrder,
    ) = subscriptionApi.changeQuote(session, order)

    override fun quote(
        gb: Int,
        seats: Int,
        months: Int,
    ) = subscriptionApi.quote(gb, seats, months)

    override fun cancelInvoice(
        session: AccountSession,
        id: String,
    ) = subscriptionApi.cancelInvoice(session, id)

    override fun setAutoRenew(
        session: AccountSession,
        enabled: Boolean,
    ) = subscriptionApi.setAutoRenew(session, enabled)

    override fun ledger(session: AccountSession) = subscriptionApi.ledger(session)
}
