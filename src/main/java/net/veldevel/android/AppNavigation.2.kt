package net.veldevel.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import net.veldevel.android.servers.ServerListState
import net.veldevel.policy.Policy

/**
 * Creates the tab selection state starting at index 0, which setTab later overwrites with Tab
 * ordinals such as Tab.ACCOUNT.ordinal or Tab.HOME.ordinal.
 */
internal fun newTabIndex(): MutableIntState = mutableIntStateOf(0)

private fun readTabIndex(state: MutableIntState): Int = state.intValue

internal fun newFlag4(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newFlag8(): MutableState<Boolean> = mutableStateOf(false)

internal fun newFlag12(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newFlag16(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Raises the flag behind the no-server sheet; hideNoServerSheet and the buttons in sangApp36 and
 * sangApp61 clear the same flag through writeFlag15.
 */
internal fun showNoServerSheet(noServerSheet: MutableState<Boolean>) {
    writeFlag15(noServerSheet, true)
}

internal fun newFlag22(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag24(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag27(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag30(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newFlag35(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag37(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag40(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag46(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag47(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPolicy(state: MutableState<Policy>): Policy = state.value

// Allowed when the selected mode is permitted, or in auto mode when some ready server may be used.
private fun vpnAllowed(state: AppState, serverListState: State<ServerListState>): Boolean {
    // With no account loaded, the VPN is never allowed, so callers take the onNeedServer path.
    val account = state.account ?: return false
    if (account.selectedModeAllowed) return true
    // Outside auto mode a disallowed selected mode cannot be rescued by other servers.
    if (!currentServerList(serverListState).auto) return false
    // For example, in auto mode with servers A (ready, not usable) and B (ready, usable), B makes
    // the result true; an empty server list gives false.
    return account.servers.any { node ->
        node.ready && account.canUseServer(node)
    }
}

private fun readUpdateOffer(state: MutableState<UpdateOffer?>): UpdateOffer? = state.value

private fun readFlag62(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText65(state: MutableState<String>): String = state.value

/**
 * Any result code other than RESULT_OK, including the user backing out of the system dialog, is
 * reported as a denied consent.
 */
internal fun onConnectResult(model: AppModel, result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_OK) model.connect() else model.consentDenied()
}

private fun prepareVpn(
    onNeedServer: () -> Unit,
    context: Context,
    model: AppModel,
    prepareVpn: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: AppState,
    serverListState: State<ServerListState>,
) {
    // The check is repeated here because this step can run later, after the notification dialog,
    // when the account or server list may have changed.
    if (!vpnAllowed(state, serverListState)) {
        onNeedServer()
        return
    }
    // VpnService.prepare returns null when the app already holds VPN consent, so it connects at
    // once; otherwise the returned Intent opens the system consent dialog through the launcher.
    val consent = VpnService.prepare(context)
    if (consent == null) model.connect() else prepareVpn.launch(consent)
}

// Goes on to the VPN consent whether or not the notification permission was granted.
internal fun onNotificationResult(
    onNeedServer: () -> Unit,
    context: Context,
    model: AppModel,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: AppState,
    serverListState: State<ServerListState>,
    granted: Boolean,
) {
    // The granted value is not read, so a refusal still leads on to the VPN steps.
    prepareVpn(onNeedServer, context, model, consentLauncher, state, serverListState)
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
    serverListState: State<ServerListState>,
    model: AppModel,
    consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (!vpnAllowed(state, serverListState)) {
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
    prepareVpn(onNeedServer, context, model, consentLauncher, state, serverListState)
}

/**
 * Marks setup as finished in two places, the stored preference and the in-memory flag, and then
 * moves the user to the account tab.
 */
internal fun onDoneSetup(preferences: SharedPreferences, setupDone: MutableState<Boolean>, state: MutableIntState) {
    // apply() writes the preference in the background, while the Compose flag on the next line
    // updates the UI immediately.
    preferences.edit().putBoolean("done", true).apply()
    writeFlag63(setupDone, true)
    setTab(state, Tab.ACCOUNT.ordinal)
}

internal fun hideNoServerSheet(noServerSheet: MutableState<Boolean>) {
    writeFlag15(noServerSheet, false)
}

/**
 * Renders a text button whose only effect is dismissing the no-server sheet; its label content is
 * empty.
 */
@Composable
internal fun sangApp36(noServerSheet: MutableState<Boolean>) {
    TextButton(
        onClick = {
            writeFlag15(noServerSheet, false)
        },
    ) {
    }
}

/**
 * Wraps the bottom navigation in a NavigationBar coloured with Panel, handing its row scope (this)
 * to navigationBarContent so the items can be placed inside it.
 */
@Composable
internal fun sangApp50(state: MutableState<Boolean>, tabIndex: MutableIntState, secondState: MutableState<Boolean>) {
    NavigationBar(
        containerColor = Panel,
    ) {
        navigationBarContent(state, tabIndex, secondState, this)
    }
}

/**
 * Dismisses the no-server sheet, sets the activated flag to true and switches to the account tab,
 * all in one click.
 */
@Composable
internal fun sangApp61(noServerSheet: MutableState<Boolean>, activated: MutableState<Boolean>, tabIndex: MutableIntState) {
    Button(
        onClick = {
            writeFlag15(noServerSheet, false)
            writeFlag19(activated, true)
            setTab(tabIndex, Tab.ACCOUNT.ordinal)
        },
    ) {
    }
}

/**
 * Clears the given flag and switches back to the home tab.
 */
internal fun returnHome(state: MutableState<Boolean>, tabIndex: MutableIntState) {
    writeFlag7(state, false)
    setTab(tabIndex, Tab.HOME.ordinal)
}
