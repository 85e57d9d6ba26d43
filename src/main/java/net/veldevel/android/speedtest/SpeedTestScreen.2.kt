/*
 * Creates Compose state holders with fixed defaults, exposes small read and write helpers over
 * them, and computes a live transfer rate. Each state factory returns a new holder on every call,
 * so a caller must keep the returned holder and pass that same object to its read and set helpers.
 * liveRate chooses its source from the view's running flag: recent matching samples while a test
 * runs, the JSON data otherwise.
 */
package net.veldevel.android.speedtest

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * Defaults are false for the boolean holders, STANDARD for the mode and null for the text and
 * label.
 */
private fun selectedState(): MutableState<Boolean> = mutableStateOf(false)

private fun isSelected(state: MutableState<Boolean>): Boolean = state.value

private fun setSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ignoreModeChange(selectedMode: SpeedMode, flag: Boolean, isoEnabled: Boolean, result: String) {
}

private fun onDismissed() {
}

private fun onTextChanged(it: String) {
}

private fun modeState(): MutableState<SpeedMode> = mutableStateOf(SpeedMode.STANDARD)

private fun readMode(state: MutableState<SpeedMode>): SpeedMode = state.value

private fun textState(): MutableState<String?> = mutableStateOf(null)

private fun readText(state: MutableState<String?>): String? = state.value

private fun flagState(): MutableState<Boolean> = mutableStateOf(false)

private fun isRunning(state: MutableState<Boolean>): Boolean = state.value

private fun setRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onConfirm() {
}

private fun isEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onRetry() {
}

private fun visibleState(): MutableState<Boolean> = mutableStateOf(false)

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun labelState(): MutableState<String?> = mutableStateOf(null)

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun expandedState(): MutableState<Boolean> = mutableStateOf(false)

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * While view.running is true, the result comes only from samples and never falls back to data,
 * even when nothing matches.
 */
private fun liveRate(view: SpeedTestView, samples: List<SpeedSample>, data: JSONObject, route: String?, phase: String): Double? {
    // Example: matching samples of 10, 20, 30 and 40 mbps give (20+30+40)/3 = 30.0. With no match,
    // ifEmpty returns null instead of the NaN that average() gives for an empty list. A null route
    // matches only samples whose route is null.
    if (view.running) {
        // While running, average the last three samples of this route and phase.
        return samples.filter { it.route == route && it.phase == phase }.takeLast(3)
            .ifEmpty { null }?.map { it.mbps }?.average()
    }
    // Reached only when the view is not running. The lookup is keyed by phase alone, so route
    // plays no part here.
    return data.optRate(phase)
}
