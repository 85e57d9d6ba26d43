package net.veldevel.android

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.StandInAccount
import net.veldevel.standin.StandInCode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The app shell on MainActivity (start, welcome, sign-in/up, tabs, dialogs, Account page) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /** How the app finds its storage at launch: welcome slides done, a damaged profile file. */
    @Target(AnnotationTarget.FUNCTION)
    annotation class Launch(val welcomeDone: Boolean = true, val brokenProfile: Boolean = false)

    /**
     * A getter, so the context is fetched on each use rather than once at construction.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by the outer rule before the activity starts; being lateinit, any use before that
     * throws.
     */
    private lateinit var api: ApiStandIn
    /**
     * Not a rule on its own: it runs only as the inner link of the chain below, so the activity
     * launches after the outer setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // The keystore and the stand-in exist before MainActivity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                Host.install()
                api = ApiStandIn.start()
                // Set before launch and cleared in finally, because system properties last for the
                // whole JVM and would otherwise reach later tests.
                System.setProperty("veldevel.loopback", "*=127.0.0.1:9")
                // A test without @Launch gets the defaults: welcome done and an intact profile.
                val launch = description.getAnnotation(Launch::class.java) ?: Launch()
                // commit rather than apply, so the flag is written synchronously before
                // MainActivity can read it.
                app.getSharedPreferences("sang_welcome", Context.MODE_PRIVATE).edit().putBoolean("done", launch.welcomeDone).commit()
                // A three-byte file replaces the profile, which
                // damagedStoreStillEndsTheSplashWithAnError expects to surface as a load error.
                if (launch.brokenProfile) File(app.filesDir, "profile.bin").writeBytes(byteArrayOf(1, 2, 3))
                try {
                    // base wraps the Compose rule, so the activity is launched and torn down
                    // inside this call.
                    base.evaluate()
                } finally {
                    Host.stopServices()
                    api.stop()
                    System.clearProperty("veldevel.loopback")
                }
            }
        }
    }).around(compose)

    private fun text(id: Int) = app.getString(id)

    /**
     * Searches the unmerged tree, so text inside a merged node such as a button still matches on
     * its own.
     */
    private fun shown(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits (serving the app's services) until [label] is on screen; prints the screen when it never comes. */
    private fun waitFor(label: String) = try {
        // Host.serve runs on every poll, so work the UI hands to services keeps going while the
        // test waits.
        compose.waitUntil(15_000) { Host.serve(); shown(hasText(label)) }
    } catch (timeout: ComposeTimeoutException) {
        // Dumps the whole semantics tree, with unbounded depth, before rethrowing the timeout.
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw timeout
    }

    /**
     * Unlike waitFor, this does not serve services; it only polls the screen.
     */
    private fun waitGone(label: String) = compose.waitUntil(15_000) { !shown(hasText(label)) }

    /**
     * isSelectable picks the tab itself rather than a page title that shares its text.
     */
    private fun tab(id: Int) = compose.onNode(hasText(text(id)) and isSelectable())

    /**
     * Goes through the dispatcher on the UI thread, like a system back press, instead of tapping
     * an on-screen button.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Opens the sign-in form on the Account tab (signed out, Home shows the tunnel and the imported profile). */
    private fun openSignIn() {
        // Waiting for Connect means the splash is gone and Home is up before the tab switch.
        waitFor(text(R.string.connect))
        tab(R.string.account).performClick()
        waitFor(text(R.string.forgot_password))
    }

    /** Types [name]/[password] into the Account tab's sign-in form and submits. */
    private fun submitSignIn(name: String, password: String) {
        openSignIn()
        compose.onNodeWithTag("auth-username").performTextInput(name)
        compose.onNodeWithTag("auth-password").performTextInput(password)
        compose.click(text(R.string.sign_in))
    }

    /** A stand-in account changed by [setUp], signed in through the Account tab's form, the tab showing its page. */
    private fun signIn(name: String = "alice", setUp: (StandInAccount) -> Unit = {}) {
        // The account is created first, and setUp edits it before the app signs in, so the app
        // only sees the edited account.
        api.addAccount(name)
        api.data.change(name, setUp)
        submitSignIn(name, PASSWORD)
        // The form's link disappearing and the name appearing together mark the signed-in Account
        // page.
        waitGone(text(R.string.forgot_password))
        waitFor(name)
    }

    @Test
    @Launch(welcomeDone = false)
    fun launchShowsMottoThenWelcomeOnce() {
        // With the clock paused, the splash stays on screen long enough to check its content.
        compose.mainClock.autoAdvance = false
        compose.onNode(hasTestTag("startup") and hasContentDescription(text(R.string.app_name))).assertExists()
        assertEquals(true, shown(hasText(text(Mottos.current))))
        // The stone breaks and the first load ends: the splash gives way to the welcome.
        compose.waitUntil(15_000) {
            // Time moves 100 ms per poll, so the splash runs forward only as far as the wait
            // needs.
            compose.mainClock.advanceTimeBy(100)
            shown(hasTestTag("welcome-next"))
        }
        compose.mainClock.autoAdvance = true
        // Six taps on Next leave the same button labelled Start, which is tapped last.
        repeat(6) { compose.onNodeWithTag("welcome-next").performClick() }
        compose.onNode(hasTestTag("welcome-next") and hasText(text(R.string.welcome_start))).performClick()
        waitFor(text(R.string.connect))
        // Recreating the activity checks that the welcome flag persisted: the slides must not
        // return.
        compose.activityRule.scenario.recreate()
        waitFor(text(R.string.connect))
        assertEquals(false, shown(hasTestTag("welcome-next")))
    }

    @Test
    fun signInAndSignUpCheckTheirFields() {
        openSignIn()
        // Sign-in stays disabled while both fields are empty.
        compose.onNode(hasText(text(R.string.sign_in)) and hasClickAction()).assertIsNotEnabled()
        compose.click(text(R.string.create_account))
        val username = compose.onNodeWithTag("auth-username")
        // The two-letter "ab" fails the username check; the wait below expects that message.
        username.performTextInput("ab")
        compose.onNodeWithTag("auth-password").performTextInput(PASSWORD)
        compose.onNodeWithTag("auth-confirmation").performTextInput(PASSWORD + "x")
        val submit = compose.onNode(hasText(text(R.string.sign_up_submit)) and hasClickAction())
        submit.performScrollTo().performClick()
        // The username check's message stands twice: as the field's hint and as the error.
        compose.waitUntil { compose.onAllNodes(hasText(text(R.string.sign_up_username_hint))).fetchSemanticsNodes().size == 2 }
        // The username is checked trimmed; the password needs 12 characters, untrimmed.
        username.performTextReplacement("  bob ")
        // "eleven char" is 11 characters, one short of the 12 required.
        compose.onNodeWithTag("auth-password").performTextReplacement("eleven char")
        compose.onNodeWithTag("auth-confirmation").performTextReplacement("eleven char")
        submit.performScrollTo().performClick()
        compose.waitUntil { compose.onAllNodes(hasText(text(R.string.sign_up_password_hint))).fetchSemanticsNodes().size == 2 }
        // "twelve char " reaches 12 only with its trailing space, so spaces count; the
        // confirmation without that space must then mismatch.
        compose.onNodeWithTag("auth-password").performTextReplacement("twelve char ")
        compose.onNodeWithTag("auth-confirmation").performTextReplacement("twelve char")
        submit.performScrollTo().performClick()
        waitFor(text(R.string.password_mismatch))
        // With the space added, the two fields match.
        compose.onNodeWithTag("auth-confirmation").performTextReplacement("twelve char ")
        compose.onNodeWithTag("auth-email").performTextInput("bob@")
        submit.performScrollTo().performClick()
        waitFor(text(R.string.sign_up_email_invalid))
        compose.onNodeWithTag("auth-email").performTextReplacement(" bob@mail.example ")
        submit.performScrollTo().performClick()
        waitGone(text(R.string.forgot_password))
        waitFor("bob")
        synchronized(api.data) { assertEquals("bob@mail.example", api.data.account("bob")?.email) }
    }

    @Test
    fun tabsSwitchAndBackGoesHome() {
        waitFor(text(R.string.connect))
        tab(R.string.settings).performClick()
        compose.onNode(hasText(text(R.string.settings)) and isSelected()).assertExists()
        tab(R.string.speed_test_title).performClick()
        compose.onNode(hasText(text(R.string.speed_test_title)) and isSelected()).assertExists()
        // Back from a non-Home tab returns to Home rather than leaving the activity.
        back()
        compose.onNode(hasText(text(R.string.home)) and isSelected()).assertExists()
        waitFor(text(R.string.connect))
    }

    @Test
    fun wrongPasswordShowsErrorDialogUntilDismissed() {
        api.addAccount("alice")
        submitSignIn("alice", "wrong password here")
        waitFor(text(R.string.sign_in_invalid))
        compose.click(text(R.string.dismiss))
        waitGone(text(R.string.sign_in_invalid))
    }

    @Test
    fun freeAccountConnectAsksForPlanAndOpensPlans() {
        // The account from the default signIn has no plan, so Connect asks for one.
        signIn()
        tab(R.string.home).performClick()
        compose.click(text(R.string.connect))
        waitFor(text(R.string.feature_subscription_required))
        compose.click(text(R.string.feature_buy_subscription))
        waitFor(text(R.string.subscription_title))
        // The plans page sits under the Account tab, which is now selected.
        compose.onNode(hasText(text(R.string.account)) and isSelected()).assertExists()
    }

    @Test
    fun signOutFromAccountPageAsksFirst() {
        signIn()
        compose.click(text(R.string.sign_out))
        waitFor(text(R.string.sign_out_body))
        compose.onNode(hasText(text(R.string.sign_out)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { synchronized(api.data) { api.data.sessions.isEmpty() } }
        compose.onNode(hasText(text(R.string.home)) and isSelected()).assertExists()
        // Ending on the sign-in form confirms the app is signed out.
        openSignIn()
    }

    @Test
    fun accountRowsOpenTheirPages() {
        signIn()
        // Each row maps to a string that only its page shows; after back, "alice" again confirms
        // the Account page.
        for ((row, page) in listOf(
            R.string.account_row_plan to R.string.subscription_title,
            R.string.account_row_wallet to R.string.wallet_title,
            R.string.redeem_title to R.string.redeem_button,
            R.string.account_row_usage to R.string.usage_title,
            R.string.account_row_devices to R.string.device_rename_short, // on this device's row
            R.string.account_row_info to R.string.account_info_name,
        )) {
            compose.click(text(row))
            waitFor(text(page))
            back()
            waitFor("alice")
        }
    }

    @Test
    fun purchaseNoticeShowsUntilAcknowledgedAndTheWalletListsTheCharge() {
        // Test code alone credits the account: three top-ups, which the stand-in records.
        signIn { account -> for (sang in listOf(1_000L, 1_100L, 1_200L)) account.credit(sang, "payment:BTC") }
        compose.click(text(R.string.account_row_plan))
        val buy = hasTestTag("buy-monthly")
        // The buy button may be off screen, so each poll calls scrollListsTo toward it first.
        compose.waitUntil(15_000) { compose.scrollListsTo(buy); shown(buy) }
        // performScrollTo fails without a scrollable ancestor, so its failure is ignored before
        // the tap.
        compose.onNode(buy).run { runCatching { performScrollTo() }; performClick() }
        // Only the prefix "Pay " is matched, and only inside the dialog.
        val pay = hasText("Pay ", substring = true) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(pay).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(pay).performClick()
        waitFor(text(R.string.purchase_success))
        compose.click(text(R.string.acknowledge))
        waitGone(text(R.string.purchase_success))
        back()
        compose.click(text(R.string.account_row_wallet))
        // The plan charge row names the Standard plan.
        val charge = hasText(app.getString(R.string.ledger_plan, "Standard"))
        compose.waitUntil(15_000) { compose.scrollListsTo(charge); shown(charge) }
        // The newest three stand on the Wallet; the oldest too on the credit history page.
        compose.click(text(R.string.view_more))
        // "+1,000" is the oldest of the three credits set up in signIn, so it only shows on the
        // history page.
        val oldest = hasText("+1,000")
        compose.waitUntil(15_000) { compose.scrollListsTo(oldest); shown(oldest) }
    }

    @Test
    fun redeemPageRedeemsACodeOnce() {
        synchronized(api.data) { api.data.codes["ABCD-EFGH-JKLM-NPQR"] = StandInCode(500) } // test code alone adds codes
        signIn()
        compose.click(text(R.string.redeem_title))
        // Redeemed once, with its credit; refused the second time.
        for (answer in listOf(app.getString(R.string.redeem_got_sang, "500 SANG"), text(R.string.err_code_used))) {
            // The code is typed in lower case with spaces, yet must match the stored upper-case
            // key with dashes.
            compose.onNodeWithTag("redeem-code").performTextInput("abcd efgh jklm npqr")
            compose.click(text(R.string.redeem_button))
            // The first pass expects the 500 SANG credit, the second the already-used error.
            waitFor(answer)
        }
        // Typed key by key, the dashes come in between and the keys keep their order.
        synchronized(api.data) { api.data.codes["WXYZ-2345-6789-ABCD"] = StandInCode(700) }
        // The field is cleared so the key-by-key input starts from empty.
        compose.onNodeWithTag("redeem-code").performTextClearance()
        "wxyz23456789abcd".forEach { compose.onNodeWithTag("redeem-code").performTextInput(it.toString()) }
        compose.click(text(R.string.redeem_button))
        waitFor(app.getString(R.string.redeem_got_sang, "700 SANG"))
    }

    @Test
    @Launch(brokenProfile = true)
    fun damagedStoreStillEndsTheSplashWithAnError() {
        // The damaged profile from @Launch surfaces as a load-failed dialog instead of leaving the
        // splash stuck.
        waitFor(text(R.string.load_failed))
        compose.click(text(R.string.dismiss))
        waitGone(text(R.string.load_failed))
        // After dismissing the dialog, Home still comes up.
        waitFor(text(R.string.connect))
    }

    @Test
    fun accountBackReturnsToTheOpenerThenHome() {
        signIn()
        compose.click(text(R.string.account_row_wallet))
        compose.click(text(R.string.redeem_open))
        waitFor(text(R.string.redeem_button))
        // Back pops the redeem page to the Wallet it was opened from, then to the Account page,
        // then to Home.
        back()
        waitFor(text(R.string.wallet_title))
        back()
        waitFor("alice")
        back()
        compose.onNode(hasText(text(R.string.home)) and isSelected()).assertExists()
    }
}
