/*
 * Small helpers that write to or read from Compose state holders, plus the dialog buttons that use
 * them. The setters store a new policy, update offer, text or step index. The getters return the
 * current value of a State. The buttons use the setters: Discard puts the policy back from
 * AppState, Sign out resets the step to 0, and Retry calls AppModel.retry.
 */
package net.veldevel.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import net.veldevel.android.servers.ServerListState
import net.veldevel.android.speedtest.SpeedTestView
import net.veldevel.android.vpn.ActiveWay
import net.veldevel.android.vpn.ConnectTrace
import net.veldevel.policy.Policy
import net.veldevel.policy.TrafficSnapshot

/**
 * Sign out calls this with 0 to send the step counter back to its first value.
 */
private fun sangAppLambda3(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Discard passes state.policy here, replacing any unsaved edits with the policy the app state
 * holds.
 */
private fun sangAppLambda50(state: MutableState<Policy>, policy: Policy) {
    state.value = policy
}

/**
 * Reading State.value inside a composition makes Compose track the read, so the caller recomposes
 * when the traffic snapshot changes.
 */
private fun sangAppLambda51(state: State<TrafficSnapshot>): TrafficSnapshot {
    return state.value
}

private fun sangAppLambda52(state: State<ServerListState>): ServerListState {
    return state.value
}

private fun sangAppLambda55(state: State<ConnectTrace>): ConnectTrace {
    return state.value
}

private fun sangAppLambda59(state: MutableState<UpdateOffer>, offer: UpdateOffer) {
    state.value = offer
}

private fun sangAppLambda66(state: MutableState<String>, value: String) {
    state.value = value
}

private fun sangAppLambda97Lambda96Lambda95Lambda93Lambda88(state: State<Float>): Float {
    return state.value
}

private fun sangAppLambda183Lambda182Lambda147(state: State<SpeedTestView>): SpeedTestView {
    return state.value
}

private fun sangAppLambda183Lambda182Lambda148(state: State<ActiveWay>): ActiveWay {
    return state.value
}

@Composable
private fun sangAppLambda211(
    state: AppState,
    policyState: MutableState<Policy>,
    visibleState: MutableState<Boolean>
) {
    // The policy is restored before the visibility flag gets false, so the reverted policy is in
    // place before that call runs.
    TextButton(
        onClick = {
            // Restore the policy held by the app state and close the editor
            sangAppLambda50(state = policyState, policy = state.policy)
            sangAppLambda47(visibleState, false)
        },
        content = { Text(text = stringResource(id = R.string.discard)) }
    )
}

@Composable
private fun sangAppLambda216(
    model: AppModel,
    stepState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    // The order is fixed: the flag gets false, then model.signOut() runs, and only then does the
    // step return to 0.
    TextButton(
        onClick = {
            sangAppLambda34(visibleState, false)
            model.signOut()
            sangAppLambda3(state = stepState, value = 0)
        },
        content = { Text(text = stringResource(id = R.string.sign_out)) }
    )
}

@Composable
private fun sangAppLambda219(state: MutableState<Boolean>) {
    TextButton(
        onClick = { sangAppLambda34(state, false) },
        content = { Text(text = stringResource(id = R.string.cancel)) }
    )
}

@Composable
private fun sangAppLambda224Lambda223(it: Int) {
    // The parameter is a string resource id, shown as its localized text.
    Text(text = stringResource(id = it))
}

@Composable
private fun sangAppLambda224Lambda222(model: AppModel) {
    // The method reference passes the click straight to model.retry, with no local state change.
    TextButton(
        onClick = model::retry,
        content = { Text(text = stringResource(id = R.string.retry)) }
    )
}

@Composable
private fun sangAppLambda225(state: AppState, model: AppModel) {
    // This wrapper and sangAppLambda75 are identical; both render SangApp with the given state and
    // model.
    SangApp(state = state, model = model)
}

@Composable
private fun sangAppLambda75(state: AppState, model: AppModel) {
    SangApp(state = state, model = model)
}
