/*
 * Small callbacks that the screens hand to buttons and dialogs, mostly setting a Boolean
 * MutableState or switching the selected tab by writing a Tab ordinal into a MutableIntState.
 * Connection entry points both end in connect: one first checks for an active tunnel and asks for
 * confirmation, the other first checks vpnAllowed. The policy dialog is opened by
 * checkPolicyPending, dismissed by recording the current policy, or closed just before the model
 * applies it. Dismissing an update offer stores its version both in Compose state and in
 * SharedPreferences.
 */
package net.veldevel.android

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.veldevel.android.vpn.TunnelPhase

@Composable
private fun disconnectLabel() = text("Disconnect", color = SemanticRed)

@Composable
private fun hideFlag31Label() = text("Hide", color = TrustBlue)

@Composable
private fun applyPolicyLabel() = text("Apply now", color = SemanticRed)

internal fun enableFlag31(state: MutableState<Boolean>) {
    state.value = true
}

internal fun hideFlag38(state: MutableState<Boolean>) {
    state.value = false
}

internal fun enableFlag38(state: MutableState<Boolean>) {
    state.value = true
}

internal fun enableFlag44(state: MutableState<Boolean>) {
    state.value = true
}

internal fun enableFlag28(state: MutableState<Boolean>) {
    state.value = true
}

// While connected, the button asks before disconnecting; otherwise it starts a connection.
internal fun connectOrConfirmDisconnect(
    state: AppState,
    disconnectDialog: MutableState<Boolean>,
    onOpenVpnSettings: () -> Unit,
    context: Context,
    serviceLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    serverState: State<ServerListState>,
    model: AppModel,
    askNotifications: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Only the CONNECTED phase opens the confirmation dialog; every other phase goes straight to
    // connect, so this button never disconnects without the dialog.
    if (state.connection.phase == TunnelPhase.CONNECTED) {
        disconnectDialog.value = true
    } else {
        connect(onOpenVpnSettings, context, serviceLauncher, state, serverState, model, askNotifications)
    }
}

internal fun enableFlag31Again(state: MutableState<Boolean>) {
    state.value = true
}

internal fun selectServersTab(state: MutableIntState) {
    // The tab is stored as an enum ordinal, so reordering Tab changes which screen a stored
    // integer selects.
    state.intValue = Tab.SERVERS.ordinal
}

internal fun chooseAndConnect(
    model: AppModel,
    onOpenVpnSettings: () -> Unit,
    state: AppState,
    serverState: androidx.compose.runtime.State<ServerListState>,
    context: Context,
    serviceLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    askNotifications: ManagedActivityResultLauncher<String, Boolean>,
) {
    // When vpnAllowed is false nothing is chosen and the user is sent to VPN settings; otherwise
    // chooseTurquoise runs before connect is called.
    if (vpnAllowed(state, serverState)) {
        model.chooseTurquoise()
        connect(onOpenVpnSettings, context, serviceLauncher, state, serverState, model, askNotifications)
    } else {
        onOpenVpnSettings()
    }
}

internal fun showAccountFromFlag25(state: MutableState<Boolean>, tab: MutableIntState) {
    state.value = true
    // The flag is written before the tab, and both are snapshot writes, so one recomposition can
    // observe both changes.
    tab.intValue = Tab.ACCOUNT.ordinal
}

internal fun showAccountFromFlag41(state: MutableState<Boolean>, tab: MutableIntState) {
    state.value = true
    tab.intValue = Tab.ACCOUNT.ordinal
}

internal fun showSettingsFromFlag7(state: MutableState<Boolean>, tab: MutableIntState) {
    state.value = true
    tab.intValue = Tab.SETTINGS.ordinal
}

internal fun showSettingsFromFlag11(state: MutableState<Boolean>, tab: MutableIntState) {
    state.value = true
    tab.intValue = Tab.SETTINGS.ordinal
}

internal fun hideFlag38Again(state: MutableState<Boolean>) {
    state.value = false
}

internal fun enableFlag38Again(state: MutableState<Boolean>) {
    state.value = true
}

internal fun enableFlag44Again(state: MutableState<Boolean>) {
    state.value = true
}

internal fun refreshAccountAndMeasure(model: AppModel) {
    // refreshAccount is always called before measureServers, with no result from the first passed
    // to the second.
    model.refreshAccount()
    model.measureServers()
}

internal fun cancelSpeedTest(model: AppModel) {
    model.speedTest.cancel()
}

internal fun hideFlag38Third(state: MutableState<Boolean>) {
    state.value = false
}

internal fun enableFlag38Third(state: MutableState<Boolean>) {
    state.value = true
}

internal fun enableFlag44Third(state: MutableState<Boolean>) {
    state.value = true
}

internal fun enableFlag34(state: MutableState<Boolean>) {
    state.value = true
}

internal fun hideFlag41(state: MutableState<Boolean>) {
    state.value = false
}

internal fun selectServersTabAgain(state: MutableIntState) {
    state.intValue = Tab.SERVERS.ordinal
}

internal fun hideFlag25(state: MutableState<Boolean>) {
    state.value = false
}

internal fun hideFlag19(state: MutableState<Boolean>) {
    state.value = false
}

internal fun showAccountFromFlag25Again(state: MutableState<Boolean>, tab: MutableIntState) {
    state.value = true
    tab.intValue = Tab.ACCOUNT.ordinal
}

internal fun resetNavigation(
    deep: MutableState<Boolean>,
    adv: MutableState<Boolean>,
    tab: MutableIntState,
) {
    // Returns to a fixed start: for example tab at SETTINGS with adv true becomes HOME with both
    // flags false.
    deep.value = false
    adv.value = false
    tab.intValue = Tab.HOME.ordinal
}

internal fun checkPolicyPending(
    state: AppState,
    lastPolicy: MutableState<Policy?>,
    policyDialog: MutableState<Boolean>,
) {
    // The dialog opens only while a policy is pending and it differs, by equals, from the one
    // recorded in lastPolicy; once setPolicyAndHideFlag47 records it, the same policy does not
    // reopen the dialog.
    if (state.policyPending && state.policy != policyState(lastPolicy)) setFlag47(policyDialog, true)
}

internal fun hideFlag44(state: MutableState<Boolean>) {
    state.value = false
}

internal fun showPasswordResetToast(context: Context) {
    // Uses a string resource, so the text follows the device locale.
    Toast.makeText(context, R.string.password_reset_done, Toast.LENGTH_LONG).show()
}

internal fun dismissUpdateOffer(offer: UpdateOffer, preferences: SharedPreferences, dismissedVersion: MutableState<String?>) {
    // The in-memory value changes immediately, while apply() writes the preference asynchronously
    // under the "dismissed" key.
    setDismissedVersion(dismissedVersion, offer.version)
    preferences.edit().putString("dismissed", offer.version).apply()
}

internal fun hideFlag28(state: MutableState<Boolean>) {
    state.value = false
}

internal fun importProfileAndHideFlag28(model: AppModel, state: MutableState<Boolean>, profile: String) {
    // The dialog flag is cleared only after importProfile returns, so an exception from it leaves
    // the dialog shown.
    model.importProfile(profile)
    state.value = false
}

internal fun hideFlag31(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun disconnectButton(model: AppModel, state: MutableState<Boolean>) {
    TextButton(
        onClick = remember(model) { { disconnectAndHideFlag31(model, state) } },
    ) { disconnectLabel() }
}

internal fun disconnectAndHideFlag31(model: AppModel, state: MutableState<Boolean>) {
    // The dialog flag is cleared before disconnect is called, so it closes even if disconnect
    // throws.
    state.value = false
    model.disconnect()
}

@Composable
private fun hideFlag31Button(state: MutableState<Boolean>) {
    // remember without keys keeps the first lambda for as long as this composable stays in
    // composition.
    TextButton(onClick = remember { { hideFlag31(state) } }) { hideFlag31Label() }
}

internal fun setPolicyAndHideFlag47(state: AppState, lastPolicy: MutableState<Policy?>, policyDialog: MutableState<Boolean>) {
    // Recording state.policy as the last seen one is what stops checkPolicyPending from opening
    // the dialog again for it.
    setPolicy(lastPolicy, state.policy)
    setFlag47(policyDialog, false)
}

@Composable
private fun applyPolicyButton(model: AppModel, state: MutableState<Boolean>) {
    TextButton(onClick = remember(model) { { applyPolicyAndHideFlag47(model, state) } }) {
        applyPolicyLabel()
    }
}

internal fun applyPolicyAndHideFlag47(model: AppModel, state: MutableState<Boolean>) {
    // Closes the dialog before applyPolicyNow; unlike setPolicyAndHideFlag47 it does not record
    // lastPolicy.
    setFlag47(state, false)
    model.applyPolicyNow()
}
