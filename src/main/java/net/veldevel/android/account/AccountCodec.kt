/*
 * Converts an AccountUser, including its enterprise memberships, to a JSONObject and back, and
 * builds a list of ServerNode values from a JSONArray. userJson and parseUser share the same keys,
 * so a user written by one is read back by the other. Optional keys fall back to org.json defaults
 * such as zero, false or an empty string when missing. Required keys like id and username make the
 * get calls throw JSONException when absent.
 */
package net.veldevel.android.account

import org.json.JSONArray
import org.json.JSONObject

// JSON encoding and decoding of the account's user and server data.

internal fun userJson(u: AccountUser): JSONObject = JSONObject()
    .put("id", u.id)
    .put("username", u.username)
    .put("nickname", u.nickname)
    .put("sang", u.sang)
    .put("quota_bytes", u.quota)
    .put("used_bytes", u.used)
    .put("expires_at", u.expiresAt)
    .put("email", u.email)
    .put("auto_renew", u.autoRenew)
    .put("plan_id", u.planId)
    .put("seats", u.seats ?: JSONObject.NULL)
    .put("months", u.months)
    .put("paid_sang", u.paidSang)
    .put("turq_quota_bytes", u.turqQuota)
    .put("turq_used_bytes", u.turqUsed)
    .put("indirectMultiplier", u.indirectMultiplier)
    .put("memberships", JSONArray().apply {
        // Each membership becomes one nested object; a null quota is written as JSON null, which
        // parseUser turns back into null rather than zero.
        u.memberships.forEach { m ->
            put(
                JSONObject()
                    .put("id", m.id)
                    .put("name", m.name)
                    .put("active", m.active)
                    .put("expires_at", m.expiresAt)
                    .put("quota_bytes", m.quota ?: JSONObject.NULL)
                    .put("used_bytes", m.used)
                    .put("remaining_bytes", m.remaining)
                    .put("pool_bytes", m.pool)
                    .put("pool_used_bytes", m.poolUsed)
                    .put("pool_remaining_bytes", m.poolRemaining),
            )
        }
    })

/**
 * auto_renew counts as true whether it is sent as a boolean or as the integer 1; seats stays null
 * when absent or null; a missing memberships array gives an empty list. indirectMultiplier falls
 * back to 1.5 when absent, non-finite or outside 1 to 10, so 12.0 becomes 1.5 while 3.0 is kept.
 */
internal fun parseUser(j: JSONObject): AccountUser = AccountUser(
    id = j.getString("id"),
    username = j.getString("username"),
    nickname = j.optString("nickname"),
    sang = j.getLong("sang"),
    quota = j.optLong("quota_bytes"),
    used = j.optLong("used_bytes"),
    expiresAt = j.optLong("expires_at"),
    email = j.optString("email"),
    autoRenew = j.optBoolean("auto_renew") || j.optInt("auto_renew") == 1,
    planId = j.optString("plan_id"),
    seats = if (j.has("seats") && !j.isNull("seats")) j.getInt("seats") else null,
    months = j.optInt("months"),
    paidSang = j.optLong("paid_sang"),
    memberships = j.optJSONArray("memberships")?.let { a ->
        (0 until a.length()).map { i ->
            val m = a.getJSONObject(i)
            // Within each membership, id and name are required, and the byte counters default to 0
            // when missing.
            EnterpriseMembership(
                id = m.getString("id"),
                name = m.getString("name"),
                active = m.optBoolean("active"),
                expiresAt = m.optLong("expires_at"),
                quota = if (m.isNull("quota_bytes")) null else m.getLong("quota_bytes"),
                used = m.optLong("used_bytes"),
                remaining = m.optLong("remaining_bytes"),
                pool = m.optLong("pool_bytes"),
                poolUsed = m.optLong("pool_used_bytes"),
                poolRemaining = m.optLong("pool_remaining_bytes"),
            )
        }
    } ?: emptyList(),
    turqQuota = j.optLong("turq_quota_bytes"),
    turqUsed = j.optLong("turq_used_bytes"),
    indirectMultiplier = j.optDouble("indirectMultiplier", 1.5)
        .takeIf { it.isFinite() && it in 1.0..10.0 } ?: 1.5,
)

// Throws IllegalArgumentException unless the server ids are unique and the list holds at most
// 100 servers.
internal fun parseServers(j: JSONArray): List<ServerNode> {
    val servers = (0 until j.length()).map { i ->
        val o = j.getJSONObject(i)
        // A missing or non-object region leaves all three region fields as empty strings.
        ServerNode(
            id = o.getString("id"),
            name = o.getString("name"),
            host = o.getString("host"),
            port = o.getInt("port"),
            ready = o.optBoolean("ready"),
            org = o.optString("org"),
            enterprise = o.optBoolean("enterprise"),
            orgLogo = o.optString("orgLogo"),
            regionId = o.optJSONObject("region")?.optString("id").orEmpty(),
            regionName = o.optJSONObject("region")?.optString("name").orEmpty(),
            regionFlag = o.optJSONObject("region")?.optString("flag").orEmpty(),
        )
    }
    // Duplicate ids are caught by comparing the distinct count to the size: ids a, b, a give 2
    // against 3 and fail.
    require(servers.map { it.id }.distinct().size == servers.size && servers.size <= 100)
    return servers
}
