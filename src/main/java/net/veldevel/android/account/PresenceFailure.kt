package net.veldevel.android.account

import net.veldevel.android.R

/** Why presence could not be proved, as a code the screen knows how to render. */
class PresenceFailure(val code: String) : Exception(code) {
    /**
     * Any code not listed, including an empty one, shows the generic not-proven message.
     */
    val resource: Int
        get() = when (code) {
            "presence_gate_unreachable" -> R.string.presence_gate_unreachable
            "presence_challenge_expired" -> R.string.presence_challenge_expired
            "network_error" -> R.string.account_network_error
            else -> R.string.presence_not_proven
        }
}
