/*
 * The API stand-in's account endpoints (see ApiStandIn.kt): sign-up and sign-in by plain password,
 * sessions and rotation, devices, favourites, profile, e-mail, password change and reset, account
 * deletion, usage history, the servers list with org logos, connection links (WebSocket and REALITY
 * rungs, and with `indirect=true` one link through each other shared server), and app/latest.
 * Errors are `{"error": code}`; 401 only for a missing, unknown or expired session (wrong
 * passwords on signed-in calls are 403 wrong_password). OPAQUE endpoints answer
 * opaque_unavailable, so the app takes its plain-password path.
 */
package net.veldevel.standin

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val V1 = "/api/v1"

/** One transparent pixel: the logo of the stand-in's organisation. */
private const val LOGO_PNG =
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

private val USERNAME = Regex("[A-Za-z0-9_.-]{3,64}")
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** The user object of the replies (sign-in, GET me; the shop's in ShopRoutes.kt). */
internal fun ApiStandIn.userJson(account: StandInAccount): JSONObject = JSONObject()
        .put("id", account.id)
        .put("username", account.username)
        .put("nickname", account.nickname)
        .put("sang", account.sang)
        .put("quota_bytes", account.quotaBytes)
        .put("used_bytes", account.usedBytes)
        .put("expires_at", account.expiresAt)
        .put("email", account.email)
        .put("auto_renew", account.autoRenew)
        .put("plan_id", account.planId)
        .put("seats", account.seats ?: JSONObject.NULL)
        .put("months", account.months)
        .put("paid_sang", account.paidSang)
        .put("turq_quota_bytes", account.turqQuotaBytes)
        .put("turq_used_bytes", account.turqUsedBytes)
        .put("indirectMultiplier", account.indirectMultiplier)
        .put("memberships", JSONArray(account.orgs.mapNotNull { id ->
            data.org.takeIf { it.id == id }?.let { org ->
                JSONObject()
                    .put("id", org.id)
                    .put("name", org.name)
                    .put("active", true)
                    .put("expires_at", nowSeconds() + 365 * DAY)
                    .put("quota_bytes", JSONObject.NULL)
                    .put("used_bytes", 0)
                    .put("remaining_bytes", 0)
                    .put("pool_bytes", 0)
                    .put("pool_used_bytes", 0)
                    .put("pool_remaining_bytes", 0)
            }
        }))

/** The account of a signed-in [call]. */
internal fun ApiStandIn.account(call: Call): StandInAccount = data.accounts.getValue(call.session!!.accountId)

/** The server [id] as [account] sees it in its servers list; 404 when it is not there. */
internal fun ApiStandIn.visibleNode(account: StandInAccount, id: String): StandInNode =
    data.nodesFor(account).firstOrNull { it.id == id } ?: throw Refusal(404, "not_found")

internal fun ApiStandIn.accountRoutes() {
    val data = data

    fun checkPassword(password: String) {
        if (password.length !in 12..256) throw Refusal(400, "password_length")
    }

    /** [email] is empty (none given) or an address. */
    fun checkEmail(email: String) {
        if (email.isNotEmpty() && (email.length > 254 || !EMAIL.matches(email))) throw Refusal(400, "invalid_email")
    }

    /** A new session on a new device, as sign-up and sign-in reply. */
    fun openSession(account: StandInAccount, body: JSONObject): JSONObject {
        val live = data.devicesOf(account).count(data::online)
        if (live >= data.deviceLimit) throw Refusal(403, "device_limit")
        val device = StandInDevice(
            data.hexId(), account.id,
            body.optString("device").take(64).ifEmpty { "Android" },
            body.optString("deviceKind"), body.optString("deviceOs"),
        )
        data.devices[device.id] = device
        val session = StandInSession(data.token(), account.id, device.id, nowSeconds() + data.sessionSeconds)
        data.sessions[session.token] = session
        return JSONObject()
            .put("token", session.token)
            .put("expiresIn", data.sessionSeconds)
            .put("user", userJson(account))
    }

    fun deviceJson(device: StandInDevice, current: StandInSession): JSONObject = JSONObject()
        .put("id", device.id)
        .put("name", device.name.ifEmpty { device.defaultName })
        .put("online", data.online(device))
        .put("current", device.id == current.deviceId)
        .put("kind", device.kind)
        .put("os", device.os)

    // Sign-up, sign-in, sessions.

    route("POST", "$V1/signup") { call ->
        val username = call.json.optString("username").trim()
        val password = call.json.optString("password")
        val email = call.json.optString("email").trim()
        if (!USERNAME.matches(username)) throw Refusal(400, "invalid_username")
        checkPassword(password)
        checkEmail(email)
        if (data.account(username) != null) throw Refusal(409, "username_taken")
        val id = data.hexId()
        val account = StandInAccount(id, username, data.hash(password, id), email)
        data.accounts[id] = account
        openSession(account, call.json)
    }

    route("POST", "$V1/login") { call ->
        val account = data.account(call.json.optString("username").trim())
        if (account == null || !data.passwordMatches(account, call.json.optString("password"))) {
            throw Refusal(401, "invalid_credentials")
        }
        openSession(account, call.json)
    }

    route("GET", "$V1/me", auth = true) { call ->
        val session = call.session!!
        val rotate = session.rotate || nowSeconds() - session.createdAt > data.sessionSeconds / 2
        userJson(account(call))
            .put("rotateToken", rotate)
            .put("sessionExpiresAt", session.expiresAt)
    }

    route("POST", "$V1/session/rotate", auth = true) { call ->
        val session = call.session!!
        data.sessions.remove(session.token)
        session.token = data.token()
        session.expiresAt = nowSeconds() + data.sessionSeconds
        session.rotate = false
        data.sessions[session.token] = session
        JSONObject().put("token", session.token)
    }

    route("POST", "$V1/logout", auth = true) { call ->
        data.endSession(call.session!!)
        JSONObject()
    }

    // The OPAQUE ceremonies are not offered: the app falls back to its plain-password calls.
    for (step in listOf(
        "signup/start", "signup/finish", "login/start", "login/finish", "proof/start", "proof/finish",
        "password/start", "password/finish", "reset/start", "reset/finish",
    )) {
        route("POST", "$V1/opaque/$step") { throw Refusal(404, "opaque_unavailable") }
    }

    // Password reset.

    route("POST", "$V1/password/forgot") { call ->
        // The same answer whether or not the account exists.
        data.account(call.json.optString("username").trim())?.resetCode = data.resetCode()
        JSONObject()
    }

    route("POST", "$V1/password/reset") { call ->
        val account = data.account(call.json.optString("username").trim())
        val code = call.json.optString("code").trim()
        if (account?.resetCode == null || account.resetCode != code) throw Refusal(400, "invalid_code")
        val new = call.json.optString("new")
        checkPassword(new)
        account.passwordHash = data.hash(new, account.id)
        account.resetCode = null
        data.endAllSessions(account)
        JSONObject()
    }

    // Profile, e-mail, password, deletion.

    route("POST", "$V1/profile", auth = true) { call ->
        val nickname = call.json.optString("nickname").trim()
        if (nickname.length > 32 || nickname.any(Char::isISOControl)) throw Refusal(400, "invalid_profile")
        account(call).nickname = nickname
        JSONObject().put("nickname", nickname)
    }

    route("POST", "$V1/email", auth = true) { call ->
        val account = account(call)
        if (!data.passwordMatches(account, call.json.optString("password"))) throw Refusal(403, "wrong_password")
        val email = call.json.optString("email").trim()
        checkEmail(email)
        account.email = email
        JSONObject().put("email", email)
    }

    route("POST", "$V1/password", auth = true) { call ->
        val account = account(call)
        val current = call.json.optString("current")
        val new = call.json.optString("new")
        if (!data.passwordMatches(account, current)) throw Refusal(403, "wrong_password")
        checkPassword(new)
        if (new == current) throw Refusal(400, "password_same")
        account.passwordHash = data.hash(new, account.id)
        JSONObject()
    }

    route("POST", "$V1/account/delete", auth = true) { call ->
        val account = account(call)
        if (!data.passwordMatches(account, call.json.optString("password"))) throw Refusal(403, "wrong_password")
        data.endAllSessions(account)
        data.accounts.remove(account.id)
        JSONObject()
    }

    // Devices.

    route("POST", "$V1/devices/current", auth = true) { call ->
        val device = data.devices.getValue(call.session!!.deviceId)
        if (call.json.has("name")) {
            val name = call.json.optString("name").trim()
            if (name.isEmpty() || name.length > 64 || name.any(Char::isISOControl)) throw Refusal(400, "invalid_profile")
            device.name = name
        } else {
            call.json.optString("defaultName").trim().takeIf { it.isNotEmpty() }?.let { device.defaultName = it.take(64) }
            call.json.optString("kind").takeIf { it.isNotEmpty() }?.let { device.kind = it }
            call.json.optString("os").takeIf { it.isNotEmpty() }?.let { device.os = it }
        }
        JSONObject()
    }

    route("GET", "$V1/devices", auth = true) { call ->
        JSONObject()
            .put("online", data.devicesOf(account(call)).count(data::online))
            .put("limit", data.deviceLimit)
    }

    route("GET", "$V1/devices/list", auth = true) { call ->
        val devices = data.devicesOf(account(call))
        JSONObject()
            .put("devices", JSONArray(devices.map { deviceJson(it, call.session!!) }))
            .put("online", devices.count(data::online))
            .put("limit", data.deviceLimit)
    }

    route("DELETE", "$V1/devices/{id}", auth = true) { call ->
        val device = data.devices[call.param("id")]
            ?.takeIf { it.accountId == call.session!!.accountId } ?: throw Refusal(404, "not_found")
        data.sessions.values.filter { it.deviceId == device.id }.forEach(data::endSession)
        data.devices.remove(device.id)
        JSONObject()
    }

    // Usage.

    route("GET", "$V1/usage/history", auth = true) { call ->
        val days = call.query["days"]?.toIntOrNull()?.takeIf { it in 1..90 } ?: throw Refusal(400, "invalid_number")
        val today = nowSeconds() / DAY * DAY
        val usage = account(call).usage
        JSONObject().put("days", JSONArray((days - 1 downTo 0).map { back ->
            val day = today - back * DAY
            JSONObject().put("day", day).put("bytes", usage[day] ?: 0L)
        }))
    }

    // Favourites.

    fun favourites(account: StandInAccount) = JSONObject().put("favourites", JSONArray(account.favourites.toList()))

    route("GET", "$V1/favourites", auth = true) { call -> favourites(account(call)) }

    route("POST", "$V1/favourites", auth = true) { call ->
        val account = account(call)
        val known = data.nodesFor(account).map { it.id }.toSet()
        fun ids(name: String) = call.json.optJSONArray(name)?.let { array ->
            (0 until array.length()).map { array.optString(it) }
        }.orEmpty()
        account.favourites += ids("add").filter { it in known }
        account.favourites -= ids("remove").toSet()
        favourites(account)
    }

    // Servers and connection links.

    route("GET", "$V1/servers", auth = true) { call ->
        JSONObject().put("servers", JSONArray(data.nodesFor(account(call)).map { node ->
            JSONObject()
                .put("id", node.id)
                .put("name", node.name)
                .put("host", node.host)
                .put("port", node.port)
                .put("ready", node.ready)
                .put("org", node.org?.name.orEmpty())
                .put("enterprise", node.org != null)
                .put("orgLogo", node.org?.logoVersion.orEmpty())
                .put("region", JSONObject().put("id", node.regionId).put("name", node.regionName).put("flag", node.regionId))
        }))
    }

    route("GET", "$V1/servers/{id}/logo", auth = true) { call ->
        val org = visibleNode(account(call), call.param("id")).org ?: throw Refusal(404, "not_found")
        JSONObject().put("version", org.logoVersion).put("mime", "image/png").put("data", LOGO_PNG)
    }

    route("GET", "$V1/connection", auth = true) { call ->
        val account = account(call)
        val node = visibleNode(account, call.query["server_id"].orEmpty())
        if (!node.ready) throw Refusal(503, "server_unavailable")
        // Shared servers need an active plan with data left; organisation servers need membership,
        // which nodesFor already checked.
        if (node.org == null) {
            if (!account.subscriptionActive) {
                throw Refusal(403, if (account.planId != "free" && account.planId.isNotEmpty()) "plan_expired" else "subscription_required")
            }
            if (account.quotaBytes > 0 && account.usedBytes >= account.quotaBytes) throw Refusal(403, "quota_exhausted")
        }
        // Two ways in (WebSocket, REALITY) and, when asked, a way through each other shared server: its
        // WebSocket link as the entry, this server's Shadowsocks link as the exit.
        fun label(of: StandInNode) = of.name.replace(" ", "%20")
        fun webSocket(of: StandInNode) =
            "vless://${account.linkId}@${of.host}:${of.port}?encryption=none&security=tls&type=ws#${label(of)}"
        fun base64(link: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(link.toByteArray())
        JSONObject()
            .put("serverId", node.id)
            .put("uri", webSocket(node))
            .put("reality", "vless://${account.linkId}@${node.host}:${node.port}?security=reality&type=tcp" +
                "&flow=xtls-rprx-vision&fp=chrome&pbk=${node.realityKey}&sid=${node.shortId}&sni=www.example.com#${label(node)}")
            .apply { presenceRule(node.id)?.let { put("presence", it) } }
            .apply { node.org?.policy?.let { put("policy", it) } }
            .apply {
                if (call.query["indirect"] != "true") return@apply
                val uuid = ByteBuffer.allocate(16).putLong(account.linkId.mostSignificantBits).putLong(account.linkId.leastSignificantBits)
                val secret = "2022-blake3-aes-128-gcm:${data.shadowsocksKey}:${Base64.getEncoder().encodeToString(uuid.array())}"
                val exit = base64("ss://${URLEncoder.encode(secret, "UTF-8")}@${node.host}:${node.port}#${label(node)}")
                val relays = data.nodesFor(account).filter { it.ready && it.org == null && it !== node }
                put("indirect", JSONArray(relays.map { relay ->
                    "sang-indirect://${relay.id}?entry=${base64(webSocket(relay))}&exit=$exit" +
                        "&rate=${account.indirectMultiplier}&relay=${relay.id}&name=${label(relay)}"
                }))
            }
    }

    // App releases.

    route("GET", "$V1/app/latest") { call ->
        val release = if (call.query["beta"] == "1") data.betaRelease ?: data.release else data.release
        JSONObject().apply {
            if (release != null) {
                put("android", JSONObject().put("version", release.version).put("files", JSONObject(release.files)))
            }
            put("page", release?.page ?: "https://updates.example/android/")
        }
    }

    // The app's reachability probe posts padding here; any answer will do.
    route("POST", "$V1/app/latest") { JSONObject() }
}
