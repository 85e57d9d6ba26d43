/*
 * Exercises the account jobs end to end: each test drives an AccountController or the
 * ClientDependencies services against an ApiStandIn started fresh for that test, then checks
 * AppState, the session kept in deps.accounts and the server-side data. The controller's work is
 * posted to the main dispatcher, so results only reach state while the test pumps Robolectric's
 * main looper through until. setUp builds new dependencies, a new state flow and a new controller
 * for every test. tearDown cancels the shared scope first, then stops ApiStandIn. Direct
 * AccountApi calls seed accounts on the server without going through the controller.
 */
package net.veldevel.android

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import net.veldevel.android.account.AccountApi
import net.veldevel.android.account.AccountController
import net.veldevel.android.account.AccountFailure
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountStore
import net.veldevel.android.account.OrgLogoCache
import net.veldevel.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account jobs through the layer as AppModel joins it (ClientDependencies.create + an
 * AccountController on the main dispatcher) against the in-process API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing job from cancelling the others in the scope, and
     * Dispatchers.Main here runs on the Robolectric main looper that until drives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var standIn: ApiStandIn
    private lateinit var deps: ClientDependencies
    private lateinit var state: MutableStateFlow<AppState>
    private lateinit var controller: AccountController

    @Before
    fun setUp() {
        Host.install()
        standIn = ApiStandIn.start()
        deps = ClientDependencies.create(app)
        state = MutableStateFlow(AppState())
        // The controller writes into the same state flow the tests read, so every assertion on
        // state.value sees its results.
        controller = AccountController(scope, state, deps.accounts, deps.tunnel)
    }

    @After
    fun tearDown() {
        scope.cancel()
        standIn.stop()
    }

    /** Runs the main looper (where the controller works) until [done]. */
    private fun until(done: () -> Boolean) {
        // The 20-second deadline fails the test instead of hanging it, and the failure message
        // carries the current state so the stuck phase is visible.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${state.value}" }
            // idle runs every task queued on the main looper; the short sleep spaces out the polls
            // between checks of done.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A job counts as finished once the controller clears accountBusy.
     */
    private fun settled() = until { !state.value.accountBusy }

    /**
     * Fails with the state's error when sign-up left no account, so a test that needs a signed-up
     * user shows why it could not get one.
     */
    private fun signedUp(name: String): AccountSession {
        controller.signUp(name, PASSWORD, "$name@example.org")
        settled()
        return checkNotNull(state.value.account) { "sign-up failed: ${state.value.error}" }
    }

    @Test
    fun signUp() {
        // The padded name and email check that both are trimmed before they are stored.
        controller.signUp(" alice ", PASSWORD, " alice@example.org ")
        settled()
        val account = state.value.account!!
        assertEquals("alice", account.user.username)
        assertEquals("alice@example.org", account.user.email)
        // The first refresh brought the shared servers and chose the first ready one.
        assertEquals(listOf("ams-1", "fra-1", "par-1"), account.servers.map { it.id })
        assertEquals("ams-1", account.selectedId)
        // The token held in state must match the one persisted by deps.accounts.
        assertEquals(account.token, runBlocking { deps.accounts.read() }!!.token)
        assertTrue(deps.accounts.managed)
    }

    @Test
    fun signInAndWrongPassword() {
        // Creates bob directly on the server, so the controller's state stays empty until it signs
        // in.
        AccountApi(app).signup("bob", PASSWORD, "")
        controller.signIn("bob", "wrong password!")
        settled()
        assertNull(state.value.account)
        assertEquals(R.string.sign_in_invalid, state.value.error)
        // A successful second attempt clears the error left by the failed one.
        controller.signIn(" bob ", PASSWORD)
        settled()
        assertNull(state.value.error)
        assertEquals("bob", state.value.account!!.user.username)
        assertEquals(state.value.account!!.token, runBlocking { deps.accounts.read() }!!.token)
    }

    @Test
    fun signOut() {
        val token = signedUp("carol").token
        controller.signOut()
        settled()
        assertNull(state.value.account)
        assertNull(runBlocking { deps.accounts.read() })
        // Back to manual mode, so an imported profile is usable again.
        assertFalse(deps.accounts.managed)
        // A null session shows that the server revoked the token on sign-out.
        assertNull(standIn.data.session(token))
    }

    @Test
    fun refreshOnStartAndOnForeground() {
        val old = signedUp("dave").token
        // Start: the stored session is read and refreshed; the server asks for a new token.
        standIn.data.change("dave") { it.nickname = "Dee" }
        standIn.data.askRotation(old)
        // A new controller with state rebuilt only from the stored session stands for an app
        // restart.
        val restarted = AccountController(scope, state, deps.accounts, deps.tunnel)
        state.value = AppState(account = runBlocking { deps.accounts.read() })
        restarted.refresh()
        until { state.value.account?.user?.nickname == "Dee" }
        val rotated = state.value.account!!.token
        assertNotEquals(old, rotated)
        assertNull(standIn.data.session(old))
        assertNotNull(standIn.data.session(rotated))
        assertEquals(rotated, runBlocking { deps.accounts.read() }!!.token)
        // Foreground after the session expired: the 401 ends it here too.
        standIn.data.expire(rotated)
        restarted.refresh()
        until { state.value.account == null }
        assertEquals(R.string.session_expired, state.value.error)
        assertNull(runBlocking { deps.accounts.read() })
    }

    @Test
    fun forgotPasswordAndResetWithCode() {
        AccountApi(app).signup("erin", PASSWORD, "erin@example.org")
        runBlocking { deps.profile.forgotPassword("erin") }
        // The reset code is read from the server's data rather than delivered to the user.
        val code = standIn.data.resetCodeFor("erin")!!
        // assertThrows takes a plain block, hence the nested runBlocking around the suspending
        // call.
        val wrong = assertThrows(AccountFailure::class.java) {
            runBlocking { deps.profile.resetPassword("erin", "not-the-code", NEW) }
        }
        assertEquals(R.string.err_invalid_code, wrong.resource)
        runBlocking { deps.profile.resetPassword("erin", code, NEW) }
        controller.signIn("erin", NEW)
        settled()
        assertEquals("erin", state.value.account!!.user.username)
    }

    @Test
    fun serversWithOrgLogosAndChosenServerLink() {
        signedUp("frank")
        // Adding the organisation's id to frank's orgs makes office-1 appear on the next refresh.
        standIn.data.change("frank") { it.orgs += standIn.data.org.id }
        controller.refresh()
        until { state.value.account!!.servers.any { it.id == "office-1" } }
        val office = state.value.account!!.servers.first { it.id == "office-1" }
        assertTrue(office.isEnterprise)
        // The refresh also fetched the organisation's logo into OrgLogoCache.
        assertTrue(OrgLogoCache(app).has(office.orgLogo))
        controller.selectServer("office-1")
        settled()
        val account = state.value.account!!
        assertEquals("office-1", account.selectedId)
        // The link built for the chosen server carries the office server's port on the loopback
        // host.
        assertTrue(account.uri!!.contains("@127.0.0.1:${office.port}?"))
        // What the VPN service reads from the store for the chosen server.
        assertEquals(office.port, AccountStore(app).connectionProfile()!!.port)
        // A shared server stays behind the subscription check on the free plan.
        controller.selectServer("fra-1")
        settled()
        assertEquals(R.string.feature_subscription_required, state.value.error)
        assertEquals("office-1", state.value.account!!.selectedId)
    }

    @Test
    fun devicesCountListRenameAndRemove() {
        // The signup gives gina one session; the controller's sign-in opens a second, so the
        // counts start at 2.
        val other = AccountApi(app).signup("gina", PASSWORD, "")
        controller.signIn("gina", PASSWORD)
        settled()
        val token = state.value.account!!.token
        runBlocking {
            assertEquals(2, deps.devices.count(token).signedIn)
            val book = deps.devices.devices(token)
            assertEquals(2, book.devices.size)
            deps.devices.rename(token, "Work phone")
            val current = deps.devices.devices(token).devices.single { it.current }
            assertEquals("Work phone", current.name)
            // Removing the device that is not current revokes the signup session, which is checked
            // after the block.
            deps.devices.remove(token, book.devices.single { !it.current }.id)
            assertEquals(1, deps.devices.count(token).signedIn)
        }
        assertNull(standIn.data.session(other.token))
    }

    @Test
    fun favouritesAddRemoveSynced() {
        val token = signedUp("hank").token
        runBlocking {
            // change takes the ids to add and the ids to remove and returns the resulting set; the
            // call with two empty sets changes nothing and still returns it.
            assertEquals(setOf("ams-1", "fra-1"), deps.favourites.change(token, setOf("ams-1", "fra-1"), emptySet()))
            assertEquals(setOf("fra-1"), deps.favourites.change(token, emptySet(), setOf("ams-1")))
            assertEquals(setOf("fra-1"), deps.favourites.change(token, emptySet(), emptySet()))
        }
        assertEquals(setOf("fra-1"), standIn.data.change("hank") { it.favourites.toSet() })
    }

    @Test
    fun usageHistory() {
        val token = signedUp("ivy").token
        // Integer division then multiplication rounds down to the start of the UTC day in Unix
        // seconds, for example 1,000,000 becomes 11 × 86,400 = 950,400.
        val today = System.currentTimeMillis() / 1000 / 86_400 * 86_400
        // 5L shl 30 is 5 × 2^30 = 5,368,709,120 bytes.
        standIn.data.change("ivy") { it.usage[today] = 5L shl 30 }
        val week = runBlocking { deps.usage.history(token, 7) }
        // All 7 days are returned even though only today has usage, and today is the peak.
        assertEquals(7, week.days.size)
        assertEquals(5L shl 30, week.total)
        assertEquals(today, week.peak!!.day)
        // The range is clamped to what the server takes.
        assertEquals(90, runBlocking { deps.usage.history(token, 365) }.days.size)
    }

    @Test
    fun profileNicknameEmailPasswordAndDelete() {
        val token = signedUp("jack").token
        runBlocking {
            assertEquals("Jay", deps.profile.setNickname(token, "Jay"))
            assertEquals("jay@example.org", deps.profile.setEmail(token, PASSWORD, "jay@example.org"))
            // Same nested runBlocking as above, because assertThrows does not accept a suspending
            // block.
            val wrong = assertThrows(AccountFailure::class.java) {
                runBlocking { deps.profile.changePassword(token, "wrong password!", NEW) }
            }
            assertEquals(R.string.err_wrong_password, wrong.resource)
            deps.profile.changePassword(token, PASSWORD, NEW)
        }
        // The nickname and email changes are checked in the server's own record, not only in the
        // returned values.
        standIn.data.change("jack") {
            assertEquals("Jay", it.nickname)
            assertEquals("jay@example.org", it.email)
        }
        // A login that succeeds with NEW proves changePassword took effect on the server.
        assertNotNull(AccountApi(app).login("jack", NEW))
        // Delete account, then the screen signs out.
        runBlocking { deps.profile.deleteAccount(token, NEW) }
        controller.signOut()
        settled()
        assertNull(state.value.account)
        // No account record left on the server shows that deleteAccount removed it.
        assertNull(standIn.data.account("jack"))
    }

    private companion object {
        /**
         * NEW serves as the replacement password in both the reset test and the change test.
         */
        const val NEW = "staple horse correct battery"
    }
}
