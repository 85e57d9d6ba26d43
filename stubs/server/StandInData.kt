/*
 * The API stand-in's in-memory state (see ApiStandIn.kt): accounts, sessions, devices, the servers
 * list with a loopback listener per server, the redeem codes and the app release on offer. Endpoints
 * change it only as the product's API would; test code may change it directly (plans, memberships,
 * usage, codes...).
 */
package net.veldevel.standin

import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

internal const val DAY = 86_400L

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

class StandInAccount(
    val id: String,
    var username: String,
    internal var passwordHash: String,
    var email: String,
) {
    var nickname = ""
    var sang = 0L

    // A new account is on the free plan, which has no data allowance of its own.
    var planId = "free"
    var quotaBytes = 0L
    var usedBytes = 0L
    var expiresAt = nowSeconds() + 30 * DAY
    var autoRenew = false
    var seats: Int? = null
    var months = 0
    var paidSang = 0L
    var turqQuotaBytes = 0L
    var turqUsedBytes = 0L
    var indirectMultiplier = 1.5

    /** Ids of the organisations this account belongs to. */
    val orgs = LinkedHashSet<String>()
    val favourites = LinkedHashSet<String>()

    /** Bytes used per day, keyed by the day's start (Unix seconds, UTC). */
    val usage = sortedMapOf<Long, Long>()

    /** The code sent by "forgot password", until it is used. */
    var resetCode: String? = null

    /** The account's id in its connection links. */
    val linkId: UUID = UUID.randomUUID()

    /** Every change of [sang], oldest first. */
    val ledger = ArrayList<StandInLedgerEntry>()

    /** Adds [delta] to [sang] (a charge is negative) and records it in the [ledger] with [reason]. */
    fun credit(delta: Long, reason: String) {
        sang += delta
        ledger += StandInLedgerEntry(delta, sang, reason, nowSeconds())
    }

    /** Mirrors the app's rule: a plan other than free, not yet expired. */
    val subscriptionActive: Boolean
        get() = planId.isNotEmpty() && planId != "free" && expiresAt > nowSeconds()
}

class StandInLedgerEntry(val delta: Long, val balance: Long, val reason: String, val createdAt: Long)

class StandInDevice(
    val id: String,
    val accountId: String,
    var defaultName: String,
    var kind: String,
    var os: String,
) {
    /** The name the person gave this device; empty = the default name. */
    var name = ""
}

class StandInSession(
    var token: String,
    val accountId: String,
    val deviceId: String,
    var expiresAt: Long,
) {
    val createdAt = nowSeconds()

    /** Set to make the next GET me ask for a token rotation. */
    var rotate = false
}

/** A redeem code worth [sang] of credit; [redeemedBy] is the id of the account that used it. */
class StandInCode(val sang: Long) {
    var redeemedBy: String? = null
}

class StandInOrg(val id: String, val name: String, val logoVersion: String) {
    /** The policy its servers' connection links carry (test code sets it); null = none. */
    var policy: JSONObject? = null
}

/**
 * One server of the list. It points at 127.0.0.1 and a port where a listener accepts and closes
 * connections (enough for the app's latency probe); it speaks no proxy protocol, so its REALITY
 * key and short id are random strings of the right form.
 */
class StandInNode(
    val id: String,
    val name: String,
    val regionId: String,
    val regionName: String,
    var ready: Boolean,
    val org: StandInOrg? = null,
) {
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val host = "127.0.0.1"
    val port: Int = listener.localPort
    val realityKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    val shortId: String = "%08x".format(SecureRandom().nextInt())

    init {
        Thread({
            try {
                while (true) listener.accept().close()
            } catch (_: SocketException) {
                // Closed by close().
            }
        }, "stand-in node $id").apply { isDaemon = true }.start()
    }

    fun close() {
        listener.close()
    }
}

class StandInRelease(val version: String, val files: Map<String, String>, val page: String)

class StandInData {
    private val random = SecureRandom()

    val accounts = LinkedHashMap<String, StandInAccount>()
    val sessions = LinkedHashMap<String, StandInSession>()
    val devices = LinkedHashMap<String, StandInDevice>()

    /** Devices with a live session that one account may have. */
    var deviceLimit = 5

    /** A new session's lifetime in seconds. */
    var sessionSeconds = 30 * DAY

    val org = StandInOrg("example-org", "Example Org", "00c0ffee00c0ffee")

    val nodes = listOf(
        StandInNode("ams-1", "Amsterdam", "nl", "Netherlands", ready = true),
        StandInNode("fra-1", "Frankfurt", "de", "Germany", ready = true),
        StandInNode("par-1", "Paris", "fr", "France", ready = false),
        StandInNode("office-1", "Head office", "nl", "Netherlands", ready = true, org = org),
    )

    /** The Shadowsocks-2022 key all servers share (Base64 of 16 bytes). */
    val shadowsocksKey: String = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))

    /** Redeem codes by their text (XXXX-XXXX-XXXX-XXXX); only test code adds them. */
    val codes = LinkedHashMap<String, StandInCode>()

    /** The release offered on the stable and the beta channel; null = none. */
    var release: StandInRelease? = null
    var betaRelease: StandInRelease? = null

    /** A random URL-safe token of 43 characters. */
    fun token(): String = ByteArray(32).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    fun hexId(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun resetCode(): String = "%06d".format(random.nextInt(1_000_000))

    fun hash(password: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun passwordMatches(account: StandInAccount, password: String): Boolean =
        account.passwordHash == hash(password, account.id)

    fun account(username: String): StandInAccount? =
        accounts.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    /** The live session for [token], or null when it is unknown or expired. */
    fun session(token: String?): StandInSession? {
        val session = sessions[token ?: return null] ?: return null
        return session.takeIf { it.expiresAt > nowSeconds() && accounts.containsKey(it.accountId) }
    }

    fun online(device: StandInDevice): Boolean = sessions.values.any {
        it.deviceId == device.id && it.expiresAt > nowSeconds()
    }

    fun devicesOf(account: StandInAccount): List<StandInDevice> =
        devices.values.filter { it.accountId == account.id }

    /** The servers [account] may see: every shared server, and its organisations' servers. */
    fun nodesFor(account: StandInAccount): List<StandInNode> =
        nodes.filter { it.org == null || it.org.id in account.orgs }

    /** Ends [session] and forgets its device. */
    fun endSession(session: StandInSession) {
        sessions.remove(session.token)
        devices.remove(session.deviceId)
    }

    /** Ends every session of [account] and forgets its devices. */
    fun endAllSessions(account: StandInAccount) {
        sessions.values.filter { it.accountId == account.id }.forEach(::endSession)
        devices.values.removeAll { it.accountId == account.id }
    }

    // Hooks for test code.

    /** The code the last "forgot password" made for [username]. */
    fun resetCodeFor(username: String): String? = synchronized(this) { account(username)?.resetCode }

    /** Makes the session [token] expired. */
    fun expire(token: String) = synchronized(this) { sessions[token]?.expiresAt = nowSeconds() - 1 }

    /** Makes the next GET me of the session [token] ask for a new token. */
    fun askRotation(token: String) = synchronized(this) { sessions[token]?.rotate = true }

    /** Runs [change] on the account [username] under the stand-in's lock. */
    fun <T> change(username: String, change: (StandInAccount) -> T): T = synchronized(this) {
        change(checkNotNull(account(username)) { "no account $username" })
    }

    fun close() {
        nodes.forEach(StandInNode::close)
    }
}
