/*
 * Builds the app's root Compose screen: a first-run welcome gate, then a scaffold with a bottom
 * bar and tab content, with dialogs and sheets layered on top. The screen-level flags are held
 * here and passed down to AppContent, so the tabs and these dialogs share one set of states.
 * Connecting runs in a fixed order: the subscription check first, then the notification
 * permission, then the system VPN consent, and only then model.connect().
 * Update offers are polled in a loop for the whole session, and shared preferences record welcome
 * completion, the beta opt-in and the last dismissed update version.
 */
package net.veldevel.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.speedtest.SpeedTestScreen
import net.veldevel.android.vpn.ConnectTrace
import net.veldevel.android.vpn.ConnectTraceRecorder
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.Policy
import net.veldevel.policy.TrafficSnapshot

@Composable
fun SangApp(state: AppState, model: AppModel) {
    // Holds a Tab ordinal and is saveable, so the chosen tab survives configuration changes; the
    // flags below that use plain remember reset instead.
    val pageIndex = rememberSaveable { mutableIntStateOf(0) }
    // Settings sub-pages opened from Home's tiles.
    val showMethodPage = rememberSaveable { mutableStateOf(false) }
    val showNodePage = rememberSaveable { mutableStateOf(false) }
    val signedIn = state.account
    val me = signedIn?.user
    // False whenever the account or its user is null, so a signed-out user is never premium.
    val isPremium = signedIn != null && me != null && me.subscriptionActive
    val showPlanSheet = rememberSaveable { mutableStateOf(false) }
    // Opens the Account tab on its plans page.
    val showPlans = rememberSaveable { mutableStateOf(false) }
    // Shared by the connect pipeline, the screens and AppContent, so every path opens the same
    // subscription prompt.
    val openPlanSheet = { showPlanSheet.value = true }
    // Opens the Account tab on its Turquoise page.
    val showTurquoise = rememberSaveable { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }       // paste a link to import
    val confirmDisconnect = remember { mutableStateOf(false) }
    val showSignOutDialog = remember { mutableStateOf(false) }
    val signingUp = rememberSaveable { mutableStateOf(false) }
    val showDevices = remember { mutableStateOf(false) }
    val showForgotPassword = remember { mutableStateOf(false) }     // forgot / wrong password flow
    // The apply-policy dialog, raised on leaving a rule page while the tunnel runs an older policy.
    val showApplyDialog = remember { mutableStateOf(false) }
    // The policy for which "keep connected" was chosen, so the same policy does not ask again.
    val lastPolicy = remember { mutableStateOf<Policy?>(null) }
    val traffic = model.traffic.collectAsState()
    val serverList = model.serverList.collectAsState()
    val trace = ConnectTraceRecorder.trace.collectAsState()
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
    // soon as onFinish runs.
    val welcomeDone = remember { mutableStateOf(welcomePrefs.getBoolean("done", false)) }
    val dismissedVersion = remember { mutableStateOf(updatePrefs.getString("dismissed", null)) }
    LaunchedEffect(Unit) {
        // Re-check every 6 hours for the whole session — not just at launch.
        while (true) {
            // Each pass replaces the offer; a null result clears both the update dialog and the
            // bottom-bar badge.
            offeredUpdate.value = model.checkForUpdate(betaUpdates)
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
    // Receives the system VPN consent result; only RESULT_OK connects, anything else is reported
    // as a denied consent.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onConnectResult(model, result)
    }
    // Goes on to the VPN consent whether or not notifications were allowed.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onNotificationResult(openPlanSheet, appCtx, model, consentLauncher, state, serverList, granted)
    }
    // Show the first-run welcome before anything else — sign-in isn't forced, so an unsigned,
    // not-connected user lands here. Sets sang_welcome once dismissed.
    if (!welcomeDone.value && state.account == null && !state.connection.active) {
        // The early return below means nothing else composes while the welcome shows, including
        // the error and update dialogs.
        WelcomeScreen(onFinish = { welcomePrefs.edit().putBoolean("done", true).apply(); welcomeDone.value = true; pageIndex.intValue = Tab.HOME.ordinal })
        return
    }
    // Prompt for a subscription when the chosen server or feature needs one.
    if (showPlanSheet.value) {
        // Confirming closes the prompt and opens the plans page of the Account tab.
        AlertDialog(
            onDismissRequest = { showPlanSheet.value = false },
            confirmButton = { TextButton(onClick = { showPlanSheet.value = false; showPlans.value = true; pageIndex.intValue = Tab.ACCOUNT.ordinal }) { Text(stringResource(R.string.feature_buy_subscription)) } },
            dismissButton = { TextButton(onClick = { showPlanSheet.value = false }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.feature_subscription_required)) },
        )
    }
    // Back returns to the home tab before leaving the app.
    BackHandler(enabled = pageIndex.intValue != Tab.HOME.ordinal) {
        // Clears both settings page flags whenever the tab changes, in the same way the bottom-bar
        // callback does.
        showMethodPage.value = false
        showNodePage.value = false
        pageIndex.intValue = Tab.HOME.ordinal
    }
    Scaffold(
        bottomBar = { BottomBar(pageIndex.intValue, updateOffered = offeredUpdate.value != null) { showMethodPage.value = false; showNodePage.value = false; pageIndex.intValue = it } },
        containerColor = Ink,
    ) { padding ->
        AppContent(state, model, signingUp, serverList, openPlanSheet, appCtx, notificationPermission, consentLauncher, pageIndex, showMethodPage, showNodePage, showTurquoise, isPremium, showPlans, confirmDisconnect, showForgotPassword, traffic, trace, showImportDialog, showDevices, showSignOutDialog, showApplyDialog, lastPolicy, padding)
    }
    // Composed after the Scaffold, so the sheet draws above the tab content.
    if (showForgotPassword.value) {
        val sheetContext = LocalContext.current
        ForgotPasswordSheet(
            model.profile,
            onDismiss = { showForgotPassword.value = false },
            onDone = { showForgotPassword.value = false; showPasswordResetToast(sheetContext) },
        )
    }

    // An available update, shown once per version until dismissed (the version is remembered).
    offeredUpdate.value?.takeIf { it.version != dismissedVersion.value }?.let { update ->
        UpdateDialog(update, appContext) { updatePrefs.edit().putString("dismissed", update.version).apply(); dismissedVersion.value = update.version }
    }
    // The dialog closes only after the link is handed to importProfile, so an exception from it
    // leaves the dialog shown.
    if (showImportDialog.value) ImportDialog(onDismiss = { showImportDialog.value = false }) { link -> model.importProfile(link); showImportDialog.value = false }
    // Disconnecting always goes through this confirmation. The flag is cleared before disconnect
    // is called, so the dialog closes even if disconnect fails.
    if (confirmDisconnect.value) AlertDialog(
        onDismissRequest = { confirmDisconnect.value = false },
        confirmButton = { TextButton(onClick = { confirmDisconnect.value = false; model.disconnect() }) { Text(stringResource(R.string.disconnect), color = SemanticRed) } },
        dismissButton = { TextButton(onClick = { confirmDisconnect.value = false }) { Text(stringResource(R.string.cancel), color = TrustBlue) } },
        title = { Text(stringResource(R.string.stop_title)) },
        // The body speaks of a tunnel that is still connecting, so it is left out once connected.
        text = if (state.connection.phase != TunnelPhase.CONNECTED) {
            { Text(stringResource(R.string.stop_body)) }
        } else null,
    )
    // Needs both the local flag and the model's pending state. Reconnect applies the policy;
    // keeping the connection records the policy so the same one does not ask again.
    if (showApplyDialog.value && state.policyPending) AlertDialog(
        onDismissRequest = { lastPolicy.value = state.policy; showApplyDialog.value = false },
        confirmButton = { TextButton(onClick = { showApplyDialog.value = false; model.applyPolicyNow() }) { Text(stringResource(R.string.reconnect_now), color = SemanticRed) } },
        dismissButton = { TextButton(onClick = { lastPolicy.value = state.policy; showApplyDialog.value = false }) { Text(stringResource(R.string.keep_connected)) } },
        title = { Text(stringResource(R.string.apply_title)) },
        text = { Text(stringResource(R.string.apply_body)) },
    )
    // The order is fixed: the dialog closes, the model signs out, and only then does the tab
    // return to Home.
    if (showSignOutDialog.value) AlertDialog(
        onDismissRequest = { showSignOutDialog.value = false },
        confirmButton = { TextButton(onClick = { showSignOutDialog.value = false; model.signOut(); pageIndex.intValue = Tab.HOME.ordinal }) { Text(stringResource(R.string.sign_out)) } },
        dismissButton = { TextButton(onClick = { showSignOutDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.sign_out)) },
        text = { Text(stringResource(R.string.sign_out_body)) },
    )
    // state.error is a string resource id; the button and dismiss both call clearError, and the
    // dialog disappears once the model sets error back to null.
    state.error?.let { message ->
        AlertDialog(
            onDismissRequest = model::clearError,
            confirmButton = { TextButton(onClick = model::clearError) { Text(stringResource(R.string.dismiss)) } },
            text = { Text(stringResource(message)) },
        )
    }
}

/**
 * The bottom navigation: one item per Tab entry, in declaration order, so each item's position
 * is the index handed to onSelect. The settings tab shows a badge while an update is offered.
 */
@Composable
private fun BottomBar(selected: Int, updateOffered: Boolean, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = Panel) {
        Tab.entries.forEachIndexed { index, tab ->
            // Every tap calls onSelect, even on the tab that is already selected.
            NavigationBarItem(
                selected = selected == index,
                onClick = { onSelect(index) },
                label = { Text(stringResource(tab.title)) },
                icon = { TabIconContent(selected == index, tab, updateOffered) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = blue,
                    indicatorColor = blue.copy(alpha = 0.16f)
                )
            )
        }
    }
}

@Composable
private fun TabIconContent(selected: Boolean, tab: Tab, updateOffered: Boolean) {
    // The selected tab's icon springs up slightly larger
    val iconScale = animateFloatAsState(
        targetValue = if (selected) 1.18f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "tabLift"
    )
    // A Badge with no content draws a small dot, and it appears only on SETTINGS while an offer is
    // present.
    BadgedBox(
        badge = { if (tab == Tab.SETTINGS && updateOffered) Badge() }
    ) {
        TabIcon(tab, iconScale)
    }
}

@Composable
private fun TabIcon(tab: Tab, iconScale: State<Float>) {
    // The speed test drawable gets no scale modifier, so it never grows when selected.
    if (tab == Tab.SPEED_TEST) {
        Icon(painterResource(R.drawable.ic_speed_test), contentDescription = null)
    } else {
        // The scale is read inside the graphicsLayer block, so each animation frame updates the
        // layer without rebuilding this modifier.
        val tabIconModifier = remember(iconScale) {
            Modifier.graphicsLayer {
                scaleX = iconScale.value
                scaleY = iconScale.value
            }
        }
        val tabIconVector = when (tab) {
            Tab.HOME -> Icons.Default.Home
            Tab.ACCOUNT -> Icons.Default.Person
            Tab.SERVERS -> Icons.Default.Place
            Tab.SETTINGS -> Icons.Default.Settings
            // This branch cannot be reached because SPEED_TEST takes the drawable path above, but
            // the when must still cover every entry.
            Tab.SPEED_TEST -> error("speed test uses the gauge drawable")
        }
        Icon(tabIconVector, contentDescription = null, modifier = tabIconModifier)
    }
}

// Allowed when the selected mode is permitted, or in auto mode when some ready server may be used.
private fun vpnAllowed(state: AppState, serverList: State<ServerListState>): Boolean {
    // With no account loaded, the VPN is never allowed, so callers take the onNeedServer path.
    val account = state.account ?: return false
    if (account.selectedModeAllowed) return true
    // Outside auto mode a disallowed selected mode cannot be rescued by other servers.
    if (!serverList.value.auto) return false
    // For example, in auto mode with servers A (ready, not usable) and B (ready, usable), B makes
    // the result true; an empty server list gives false.
    return account.servers.any { node ->
        node.ready && account.canUseServer(node)
    }
}

/**
 * Any result code other than RESULT_OK, including the user backing out of the system dialog, is
 * reported as a denied consent.
 */
private fun onConnectResult(model: AppModel, result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_OK) model.connect() else model.consentDenied()
}

private fun prepareVpn(
    onNeedServer: () -> Unit,
    context: Context,
    model: AppModel,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: AppState,
    serverList: State<ServerListState>,
) {
    // The check is repeated here because this step can run later, after the notification dialog,
    // when the account or server list may have changed.
    if (!vpnAllowed(state, serverList)) {
        onNeedServer()
        return
    }
    // VpnService.prepare returns null when the app already holds VPN consent, so it connects at
    // once; otherwise the returned Intent opens the system consent dialog through the launcher.
    val consent = VpnService.prepare(context)
    if (consent == null) model.connect() else consentLauncher.launch(consent)
}

// Goes on to the VPN consent whether or not the notification permission was granted.
private fun onNotificationResult(
    onNeedServer: () -> Unit,
    context: Context,
    model: AppModel,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: AppState,
    serverList: State<ServerListState>,
    @Suppress("UNUSED_PARAMETER") granted: Boolean,
) {
    // The granted value is not read, so a refusal still leads on to the VPN steps.
    prepareVpn(onNeedServer, context, model, consentLauncher, state, serverList)
}

/**
 * Starts a connection in a fixed order: first the server check, then the notification permission
 * on newer Android, then VPN consent, and finally model.connect.
 */
private fun connect(
    onNeedServer: () -> Unit,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    state: AppState,
    serverList: State<ServerListState>,
    model: AppModel,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (!vpnAllowed(state, serverList)) {
        onNeedServer()
        return
    }
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
    // versions skip straight to VPN consent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Returning here leaves the rest of the flow to onNotificationResult, which runs when the
        // user answers the permission dialog.
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    prepareVpn(onNeedServer, context, model, consentLauncher, state, serverList)
}

// While connected, the button asks before disconnecting; otherwise it starts a connection.
private fun connectOrConfirmDisconnect(
    state: AppState,
    disconnectDialog: MutableState<Boolean>,
    onNeedServer: () -> Unit,
    context: Context,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    serverList: State<ServerListState>,
    model: AppModel,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Only the CONNECTED phase opens the confirmation dialog; every other phase goes straight to
    // connect, so this button never disconnects without the dialog.
    if (state.connection.phase == TunnelPhase.CONNECTED) {
        disconnectDialog.value = true
    } else {
        connect(onNeedServer, context, notificationPermission, state, serverList, model, consentLauncher)
    }
}

private fun chooseAndConnect(
    model: AppModel,
    onNeedServer: () -> Unit,
    state: AppState,
    serverList: State<ServerListState>,
    context: Context,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // When vpnAllowed is false nothing is chosen and the subscription prompt opens; otherwise
    // chooseTurquoise runs before connect is called.
    if (vpnAllowed(state, serverList)) {
        model.chooseTurquoise()
        connect(onNeedServer, context, notificationPermission, state, serverList, model, consentLauncher)
    } else {
        onNeedServer()
    }
}

private fun checkPolicyPending(
    state: AppState,
    lastPolicy: MutableState<Policy?>,
    policyDialog: MutableState<Boolean>,
) {
    // The dialog opens only while a policy is pending and it differs, by equals, from the one
    // recorded in lastPolicy; once "keep connected" records it, the same policy does not reopen
    // the dialog.
    if (state.policyPending && state.policy != lastPolicy.value) policyDialog.value = true
}

private fun showPasswordResetToast(context: Context) {
    // Uses a string resource, so the text follows the device locale.
    Toast.makeText(context, R.string.password_reset_done, Toast.LENGTH_LONG).show()
}

// Scaffold content of the main screen: header row, a connection banner while signed out,
// then either a loading indicator or the page of the selected tab.
@Composable
private fun AppContent(
    state: AppState,
    model: AppModel,
    showSignUp: MutableState<Boolean>,
    serverList: State<ServerListState>,
    onSubscriptionRequired: () -> Unit,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    tabIndex: MutableIntState,
    showMethodPage: MutableState<Boolean>,
    showNodePage: MutableState<Boolean>,
    showTurquoise: MutableState<Boolean>,
    subscribed: Boolean,
    showPlans: MutableState<Boolean>,
    confirmDisconnect: MutableState<Boolean>,
    showForgotPassword: MutableState<Boolean>,
    traffic: State<TrafficSnapshot?>,
    connectTrace: State<ConnectTrace?>,
    showImportDialog: MutableState<Boolean>,
    showDevices: MutableState<Boolean>,
    showSignOutDialog: MutableState<Boolean>,
    showApplyDialog: MutableState<Boolean>,
    lastPolicy: MutableState<Policy?>,
    padding: PaddingValues,
) {
    // The scaffold padding is applied and then consumed as window insets, so children that handle
    // insets themselves do not add the same system-bar space a second time.
    Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified draws the drawable in its own colours instead of tinting it with
            // the current content colour.
            Icon(
                painter = painterResource(R.drawable.ic_stone),
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = Color.Unspecified,
            )
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // This banner appears only when nobody is signed in but the tunnel is still active, for
        // example after a sign-out while the VPN keeps running, so the tunnel can still be stopped
        // without signing in.
        if (state.account == null && state.connection.active) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(
                        when (state.connection.phase) {
                            // Only CONNECTED and STARTING get their own wording, and every other
                            // phase of an active tunnel shows the vpn_guarded text.
                            TunnelPhase.CONNECTED -> R.string.vpn_connected
                            TunnelPhase.STARTING -> R.string.vpn_starting
                            else -> R.string.vpn_guarded
                        },
                    ),
                    modifier = Modifier.weight(1f),
                    color = Blue,
                )
                // The button only raises the confirmation flag and does not stop the tunnel
                // directly, so disconnecting always goes through that confirmation.
                TextButton(onClick = { confirmDisconnect.value = true }) { Text(stringResource(R.string.vpn_action)) }
            }
        }
        // Only the first load shows the spinner in place of every tab.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // The stored index is clamped to the valid range before the lookup, so an out-of-range
            // value such as -1 becomes 0 and opens the first entry instead of throwing.
            when (Tab.entries[tabIndex.intValue.coerceIn(Tab.entries.indices)]) {
                // Account and Servers each repeat the same sign-in/sign-up gate, and they share
                // showSignUp, so a choice of the sign-up form stays in place when the user moves
                // between these tabs. Home shows the imported profile's card while signed out.
                Tab.HOME -> {
                    // Several lambdas set tabIndex together with a page flag so that a tap on Home
                    // opens a sub-page of another tab directly.
                    HomeScreen(
                        state,
                        traffic.value,
                        onImport = { showImportDialog.value = true },
                        onDelete = model::deleteProfile,
                        onConnect = {
                            connectOrConfirmDisconnect(state, confirmDisconnect, onSubscriptionRequired, context,
                                consentLauncher, serverList, model, notificationPermission)
                        },
                        onStop = { confirmDisconnect.value = true },
                        onServers = { tabIndex.intValue = Tab.SERVERS.ordinal },
                        trace = connectTrace.value,
                        // Reads the account at each call; checkNotNull throws when it is gone.
                        deviceCount = { model.devices.count(checkNotNull(state.account).token) },
                        onDevices = { tabIndex.intValue = Tab.ACCOUNT.ordinal; showDevices.value = true },
                        onMethod = { tabIndex.intValue = Tab.SETTINGS.ordinal; showMethodPage.value = true },
                        onNodeIp = { tabIndex.intValue = Tab.SETTINGS.ordinal; showNodePage.value = true },
                        onUseTurquoise = {
                            chooseAndConnect(model, onSubscriptionRequired, state, serverList, context,
                                consentLauncher, notificationPermission)
                        },
                        onOpenTurquoise = { tabIndex.intValue = Tab.ACCOUNT.ordinal; showTurquoise.value = true },
                        onRouting = model::setIndirectRouting,
                        serverList = serverList.value,
                        onFavourite = model::toggleFavourite,
                        onSubscriptionRequired = onSubscriptionRequired,
                    )
                }

                // AccountFlow receives the current values of showDevices, showTurquoise and
                // showPlans, along with callbacks that reset them. A sub-page opened from Home or
                // Settings therefore closes when its flag is cleared, and the user stays on the
                // Account tab.
                Tab.ACCOUNT -> if (state.account == null) {
                    if (showSignUp.value) {
                        SignUpScreen(
                            state.accountBusy,
                            model::signUp,
                            { showSignUp.value = false },
                        )
                    } else {
                        SignInScreen(
                            state.accountBusy,
                            model::signIn,
                            { showSignUp.value = true },
                            { showForgotPassword.value = true },
                        )
                    }
                } else {
                    AccountFlow(
                        state,
                        model,
                        { showSignOutDialog.value = true },
                        showDevices.value,
                        { showDevices.value = false },
                        { tabIndex.intValue = Tab.SERVERS.ordinal },
                        showTurquoise.value,
                        { showTurquoise.value = false },
                        showPlans.value,
                        { showPlans.value = false },
                    )
                }

                Tab.SERVERS -> if (state.account == null) {
                    if (showSignUp.value) {
                        SignUpScreen(
                            state.accountBusy,
                            model::signUp,
                            { showSignUp.value = false },
                        )
                    } else {
                        SignInScreen(
                            state.accountBusy,
                            model::signIn,
                            { showSignUp.value = true },
                            { showForgotPassword.value = true },
                        )
                    }
                } else {
                    // The effect is keyed on the account's servers value. It measures them when
                    // this tab enters composition and again whenever that value changes, and it is
                    // cancelled when another tab is selected.
                    LaunchedEffect(state.account?.servers) {
                        model.measureServers()
                    }
                    // checkNotNull cannot fail here, because the enclosing else branch runs only
                    // when state.account is not null.
                    ServersScreen(
                        checkNotNull(state.account),
                        state.accountBusy,
                        state.connection.active,
                        model::selectServer,
                        onRefresh = {
                            // The account is refreshed before the servers are measured.
                            model.refreshAccount()
                            model.measureServers()
                        },
                        list = serverList.value,
                        onFavourite = model::toggleFavourite,
                        onAuto = model::chooseAuto,
                        onSubscriptionRequired = onSubscriptionRequired,
                    )
                }

                Tab.SPEED_TEST -> {
                    // Both flows are collected only while the Speed Test tab is composed, so
                    // leaving the tab stops these subscriptions.
                    val view by model.speedTest.view.collectAsState()
                    val way by TunnelRuntime.way.collectAsState()
                    // The providers are refreshed again whenever the user, the selected server,
                    // the tunnel phase or the active relay changes. The keys use safe calls, so
                    // when no one is signed in they are all null and the effect still runs once.
                    LaunchedEffect(
                        state.account?.user?.id,
                        state.account?.selectedId,
                        state.connection.phase,
                        way?.relay,
                    ) {
                        model.speedTest.refreshProviders()
                    }
                    SpeedTestScreen(
                        view = view,
                        onStart = model.speedTest::start,
                        onCancel = model.speedTest::cancel,
                        onRemove = model.speedTest::remove,
                        onClear = model.speedTest::clear,
                        subscribed = subscribed,
                        onSubscriptionRequired = onSubscriptionRequired,
                    )
                }

                // Settings is shown whether or not an account exists, so its page is not gated by
                // sign-in.
                Tab.SETTINGS -> SettingsNavigation(
                    state,
                    model.policyCommands,
                    model.releases,
                    when {
                        // METHOD takes priority over NODE_IP, so if both flags are true the method
                        // page is shown. When neither flag is set the value is null and the main
                        // settings list appears.
                        showMethodPage.value -> SettingsPage.METHOD
                        showNodePage.value -> SettingsPage.NODE_IP
                        else -> null
                    },
                    { tabIndex.intValue = Tab.ACCOUNT.ordinal; showTurquoise.value = true },
                    {
                        // Back clears both page flags before returning to Home. Without this, a
                        // later visit to Settings would reopen the last sub-page instead of the
                        // list.
                        showMethodPage.value = false
                        showNodePage.value = false
                        tabIndex.intValue = Tab.HOME.ordinal
                    },
                    model::setIndirectRouting,
                    serverList.value,
                    model::toggleFavourite,
                    onSubscriptionRequired,
                    // Leaving a rule page offers to apply the changed policy to the live tunnel.
                    { checkPolicyPending(state, lastPolicy, showApplyDialog) },
                )
            }
        }
    }
}
