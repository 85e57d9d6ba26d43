/*
 * Builds the app's root Compose screen: a first-run welcome gate, then a scaffold with a bottom
 * bar and tab content, with dialogs and sheets layered on top. The screen-level flags are held
 * here and passed down to AppContent, so the tabs and these dialogs share one set of states.
 * Connecting runs in a fixed order: the permission request comes first, then the subscription
 * check for premium servers, then the system VPN consent, and only then model.connectSelected().
 * Update offers are polled in a loop for the whole session, and shared preferences record welcome
 * completion, the beta opt-in and the last dismissed update version.
 */
package net.veldevel.android

import android.content.Context
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import net.veldevel.android.vpn.ConnectTraceRecorder

@Composable
fun SangApp(state: AppState, model: AppModel) {
    // Holds a Tab ordinal and is saveable, so the chosen tab survives configuration changes; the
    // flags below that use plain remember reset instead.
    val pageIndex = rememberSaveable { mutableIntStateOf(0) }
    val changeRequestEmail = rememberSaveable { mutableStateOf(false) }
    val justWebsiteLinked = rememberSaveable { mutableStateOf(false) }
    val signedIn = state.account
    val me = signedIn?.user
    // False whenever the account or its user is null, so a signed-out user is never premium.
    val isPremium = signedIn != null && me != null && me.subscriptionActive
    val showPlanSheet = rememberSaveable { mutableStateOf(false) }
    val showTrialBanner = rememberSaveable { mutableStateOf(false) }
    // Shared by the permission callback, the plan dialog and AppContent, so every path opens the
    // same plan prompt.
    val openPlanSheet = { showPlanSheet.value = true }
    val showRedeemDialog = rememberSaveable { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }       // paste a link to import
    val showBuildSheet = remember { mutableStateOf(false) }
    val showQrDialog = remember { mutableStateOf(false) }
    val signingUp = rememberSaveable { mutableStateOf(false) }
    val tapToConnect = remember { mutableStateOf(false) }
    val showForgotPassword = remember { mutableStateOf(false) }     // forgot / wrong password flow
    val needsPolicyAccept = remember { mutableStateOf(false) }      // the user must accept fresh company-rules terms
    // Records the user id for which the terms prompt was put off; both dismiss paths of the terms
    // dialog write it, and it is passed down to AppContent.
    val policySnoozedFor = remember { mutableStateOf<String?>(null) }
    val traffic by model.traffic.collectAsState()
    val serverList by model.serverList.collectAsState()
    val trace by ConnectTraceRecorder.trace.collectAsState()
    // Update check. The dismissed version persists so a dismissed update stays quiet until
    // the next release ships.
    val appContext = LocalContext.current
    val updatePrefs = remember { appContext.getSharedPreferences("sang_update", Context.MODE_PRIVATE) }
    // Read on each composition, but the update loop below keeps the value it captured when it
    // first started.
    val betaUpdates = updatePrefs.getBoolean("beta", false)   // opts into beta builds
    val offeredUpdate = remember { mutableStateOf<UpdateOffer?>(null) }
    val welcomePrefs = remember { appContext.getSharedPreferences("sang_welcome", Context.MODE_PRIVATE) }
    // Seeded once from preferences, then kept in Compose state so the gate below recomposes as
    // soon as onDone runs.
    val welcomeDone = remember { mutableStateOf(welcomePrefs.getBoolean("done", false)) }
    val dismissedVersion = remember { mutableStateOf(updatePrefs.getString("dismissed", null)) }
    LaunchedEffect(Unit) {
        // Re-check every 6 hours for the whole session — not just at launch.
        while (true) {
            // Each pass replaces the offer; a null result clears both the update dialog and the
            // bottom-bar badge.
            offeredUpdate.value = findUpdate(appContext, model.releases, betaUpdates)
            delay(21_600_000L)
        }
    }
    // Leave the sign-up flow the moment the account lands.
    val accountId = state.account?.user?.id
    // Keyed on the user id, so it reruns whenever the id changes; the null check keeps a sign-out
    // from touching signingUp.
    LaunchedEffect(accountId) {
        if (state.account != null) signingUp.value = false
    }
    val appCtx = LocalContext.current
    // Receives the system VPN consent result; only RESULT_OK connects, and a cancel leaves the
    // connection untouched.
    val prepareVpn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) model.connectSelected()
    }
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        // A plan that needs a subscription opens the plan prompt instead of connecting.
        if (serverList.firstOrNull { it.key == state.selectedKey }?.premium == true && state.account?.user?.subscriptionActive != true) {
            openPlanSheet()
        } else {
            // VpnService.prepare returns null once consent is already granted, so it connects
            // directly; otherwise the consent intent goes through prepareVpn.
            val consent = VpnService.prepare(appCtx)
            if (consent != null) prepareVpn.launch(consent) else model.connectSelected()
        }
    }
    // Show the first-run welcome before anything else — sign-in isn't forced, so an unsigned,
    // not-connected user lands here. Sets sang_welcome once dismissed.
    if (!welcomeDone.value && state.account == null && !state.connection.active) {
        // The early return below means nothing else composes while the welcome shows, including
        // the error and update dialogs.
        WelcomeScreen(onDone = { welcomePrefs.edit().putBoolean("done", true).apply(); welcomeDone.value = true; pageIndex.intValue = Tab.HOME.ordinal })
        return
    }
    // Prompt for a subscription when the chosen plan needs one.
    if (showPlanSheet.value) {
        // Confirming closes the prompt, raises the trial banner flag and switches to tab index 0.
        AlertDialog(
            onDismissRequest = { showPlanSheet.value = false },
            confirmButton = { TextButton(onClick = { showPlanSheet.value = false; showTrialBanner.value = true; pageIndex.intValue = 0 }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showPlanSheet.value = false }) { Text("Close") } },
            title = { Text("This plan needs an active Northwind subscription. Activate one from the website — or while you're testing, from \"Test sign in\" on the Subscription tab — to enable Iran-only mode.") },
        )
    }
    // Back returns to the home tab before leaving the app.
    BackHandler(enabled = pageIndex.intValue != Tab.HOME.ordinal) {
        // Clears the email-change flag whenever the tab changes, in the same way the bottom-bar
        // callback does.
        changeRequestEmail.value = false
        pageIndex.intValue = Tab.HOME.ordinal
    }
    val sangInk = Ink
    Scaffold(
        bottomBar = { BottomBar(pageIndex.intValue, updateOffered = offeredUpdate.value != null) { changeRequestEmail.value = false; pageIndex.intValue = it } },
        containerColor = sangInk,
    ) { padding ->
        AppContent(state, model, signingUp, serverList, openPlanSheet, appCtx, vpnPermission, prepareVpn, pageIndex, changeRequestEmail, justWebsiteLinked, showRedeemDialog, isPremium, showTrialBanner, showBuildSheet, showForgotPassword, traffic, trace, showImportDialog, tapToConnect, showQrDialog, policySnoozedFor, needsPolicyAccept, padding)
    }
    // Composed after the Scaffold, so the sheet draws above the tab content.
    if (showForgotPassword.value) {
        val sheetContext = LocalContext.current
        // Captures the context where the sheet is composed so that onOpen can start the mail app.
        ForgotPasswordSheet(model.profile, onBack = { showForgotPassword.value = false }, onOpen = { openMailApp(sheetContext) })
    }

    // An available update, shown once per version until dismissed (the version is remembered).
    offeredUpdate.value?.takeIf { it.version != dismissedVersion.value }?.let { update ->
        UpdateDialog(update, appContext) { updatePrefs.edit().putString("dismissed", update.version).apply(); dismissedVersion.value = update.version }
    }
    // The dialog closes only after the link is handed to addConfig, so an add or a dismiss both
    // hide it.
    if (showImportDialog.value) ImportDialog(onDismiss = { showImportDialog.value = false }) { link -> model.addConfig(link); showImportDialog.value = false }
    // OK both closes the sheet and asks the model to open the build guide; Close only hides it.
    if (showBuildSheet.value) AlertDialog(
        onDismissRequest = { showBuildSheet.value = false },
        confirmButton = { TextButton(onClick = { showBuildSheet.value = false; model.openBuildGuide() }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { showBuildSheet.value = false }) { Text("Close") } },
        title = { Text("Build a config") },
        text = { Text("To use a Reality config in Northwind, pick the same node in your panel, set the network to xHTTP + Reality, then create or export a client and paste the generated vless:// link through Add config.") },
    )
    // Needs both the local flag and the model's pending state; Accept calls acceptPolicy, while
    // dismiss and Later record the current user id instead.
    if (needsPolicyAccept.value && state.policyPending) AlertDialog(
        onDismissRequest = { policySnoozedFor.value = state.account?.user?.id; needsPolicyAccept.value = false },
        confirmButton = { TextButton(onClick = { needsPolicyAccept.value = false; model.acceptPolicy() }) { Text("Accept") } },
        dismissButton = { TextButton(onClick = { policySnoozedFor.value = state.account?.user?.id; needsPolicyAccept.value = false }) { Text("Later") } },
        title = { Text("Updated terms") },
        text = { Text("Please review and accept the updated terms to continue.") },
    )
    // Done starts the model's QR scan and returns to the home tab.
    if (showQrDialog.value) AlertDialog(
        onDismissRequest = { showQrDialog.value = false },
        confirmButton = { TextButton(onClick = { showQrDialog.value = false; model.scanQr(); pageIndex.intValue = Tab.HOME.ordinal }) { Text("Done") } },
        dismissButton = { TextButton(onClick = { showQrDialog.value = false }) { Text("Close") } },
        title = { Text("Scan QR app") },
        text = { Text("Scan a vless:// QR code from your panel.") },
    )
    // state.error is a string resource id; OK and dismiss both call clearError, and the dialog
    // disappears once the model sets error back to null.
    state.error?.let { message ->
        AlertDialog(
            onDismissRequest = model::clearError,
            confirmButton = { TextButton(onClick = model::clearError) { Text("OK") } },
            text = { Text(stringResource(message)) },
        )
    }
}
