/*
 * Builds the body of the main screen from a shared AppState, the AppModel that performs actions,
 * and many MutableState flags that the caller owns and passes in. The selected tab index chooses
 * which page is drawn. Home, Account and Servers first require a signed-in account, while Speed
 * Test and Settings do not. Callbacks either call model methods or write to the flags: they switch
 * tabs, open sub-pages or request dialogs. The dialog flags are only set here and are never
 * rendered by this function, so the caller must watch them. Sub-pages open by setting the tab
 * index together with a page flag, and they close by clearing that flag.
 */
package net.veldevel.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.speedtest.SpeedTestScreen
import net.veldevel.android.vpn.ConnectTrace
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.TrafficSnapshot

// Scaffold content of the main screen: header row, a connection banner while signed out,
// then either a loading indicator or the page of the selected tab.
@Composable
private fun AppContent(
    state: AppState,
    model: AppModel,
    showSignUp: MutableState<Boolean>,
    serverList: State<ServerListState>,
    onExit: () -> Unit,
    context: Context,
    revokeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    connectLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    tabIndex: MutableIntState,
    showMethodPage: MutableState<Boolean>,
    showNodePage: MutableState<Boolean>,
    showPolicy: MutableState<Boolean>,
    showSpeedTestLogs: Boolean,
    showPasswordChange: MutableState<Boolean>,
    confirmDisconnect: MutableState<Boolean>,
    showForgotPassword: MutableState<Boolean>,
    traffic: State<TrafficSnapshot>,
    connectTrace: State<ConnectTrace>,
    showVPNLog: MutableState<Boolean>,
    showDevices: MutableState<Boolean>,
    showSignOutDialog: MutableState<Boolean>,
    showStopVpnDialog: MutableState<Boolean>,
    showResetDialog: MutableState<Boolean>,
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
        // While loading, every tab is replaced by the spinner, including the sign-in forms.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // The stored index is clamped to the valid range before the lookup, so an out-of-range
            // value such as -1 becomes 0 and opens the first entry instead of throwing.
            when (Tab.entries[tabIndex.intValue.coerceIn(Tab.entries.indices)]) {
                // Home, Account and Servers each repeat the same sign-in/sign-up gate, and they
                // share showSignUp, so a choice of the sign-up form stays in place when the user
                // moves between these tabs.
                Tab.HOME -> if (state.account == null) {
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
                    // The arguments are positional, so their order must stay in step with
                    // HomeScreen's parameter list. Several lambdas set tabIndex together with a
                    // page flag so that a tap on Home opens a sub-page of another tab directly.
                    HomeScreen(
                        state,
                        traffic.value,
                        { showVPNLog.value = true },
                        model::logout,
                        {
                            // The main button works as a toggle. When the tunnel is active it asks
                            // for disconnect confirmation, and otherwise it starts a connection
                            // with the current server list, both activity launchers and onExit.
                            if (state.connection.active) {
                                confirmDisconnect.value = true
                            } else {
                                model.connect(context, serverList.value, revokeLauncher, connectLauncher, onExit)
                            }
                        },
                        { confirmDisconnect.value = true },
                        { tabIndex.intValue = Tab.SERVERS.ordinal },
                        connectTrace.value,
                        { if (state.connection.active) model.reloadAccount() },
                        { tabIndex.intValue = Tab.ACCOUNT.ordinal; showDevices.value = true },
                        { tabIndex.intValue = Tab.SETTINGS.ordinal; showMethodPage.value = true },
                        { tabIndex.intValue = Tab.SETTINGS.ordinal; showNodePage.value = true },
                        {
                            // This second connect callback has no disconnect branch, so it does
                            // nothing while the tunnel is already active.
                            if (!state.connection.active) {
                                model.connect(context, serverList.value, revokeLauncher, connectLauncher, onExit)
                            }
                        },
                        { tabIndex.intValue = Tab.ACCOUNT.ordinal; showPolicy.value = true },
                        model::startConnect,
                        serverList.value,
                        model::probeServers,
                        onExit,
                    )
                }

                // AccountFlow receives the current values of showDevices, showPolicy and
                // showPasswordChange, along with callbacks that reset them. A sub-page opened from
                // Home or Settings therefore closes when its flag is cleared, and the user stays
                // on the Account tab.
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
                        showPolicy.value,
                        { showPolicy.value = false },
                        showPasswordChange.value,
                        { showPasswordChange.value = false },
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
                    // The effect is keyed on the account's servers value. It runs refreshServers
                    // when this tab enters composition and again whenever that value changes, and
                    // it is cancelled when another tab is selected.
                    LaunchedEffect(state.account?.servers) {
                        model.refreshServers()
                    }
                    // checkNotNull cannot fail here, because the enclosing else branch runs only
                    // when state.account is not null.
                    ServersScreen(
                        checkNotNull(state.account),
                        state.accountBusy,
                        state.connection.active,
                        model::selectServer,
                        { model.clearSelection() },
                        serverList.value,
                        model::probeServers,
                        model::pingAll,
                        onBack = onExit,
                    )
                }

                Tab.SPEED_TEST -> {
                    // Both flows are collected only while the Speed Test tab is composed, so
                    // leaving the tab stops these subscriptions.
                    val view by model.speedTest.view.collectAsState()
                    val way by TunnelRuntime.way.collectAsState()
                    // prepareSpeedTest runs again whenever the user, the selected server, the
                    // tunnel phase or the active relay changes. The keys use safe calls, so when
                    // no one is signed in they are all null and the effect still runs once.
                    LaunchedEffect(
                        state.account?.user?.id,
                        state.account?.selectedId,
                        state.connection.phase,
                        way?.relayId,
                    ) {
                        model.prepareSpeedTest()
                    }
                    SpeedTestScreen(
                        view = view,
                        onStart = model.speedTest::start,
                        onStop = { model.speedTest.stop() },
                        onRetry = model.speedTest::retry,
                        onResetExit = model.speedTest::resetExit,
                        showLogs = showSpeedTestLogs,
                        onBack = onExit,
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
                    model::checkForUpdate,
                    { tabIndex.intValue = Tab.ACCOUNT.ordinal; showPolicy.value = true },
                    {
                        // Back clears both page flags before returning to Home. Without this, a
                        // later visit to Settings would reopen the last sub-page instead of the
                        // list.
                        showMethodPage.value = false
                        showNodePage.value = false
                        tabIndex.intValue = Tab.HOME.ordinal
                    },
                    model::setNodeIp,
                    serverList.value,
                    model::probeServers,
                    onExit,
                    {
                        // A reset request made while the tunnel is active raises the stop-VPN
                        // dialog instead of the reset dialog.
                        if (state.connection.active) {
                            showStopVpnDialog.value = true
                        } else {
                            showResetDialog.value = true
                        }
                    },
                )
            }
        }
    }
}
