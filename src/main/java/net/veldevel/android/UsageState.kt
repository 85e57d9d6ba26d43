package net.veldevel.android

import net.veldevel.android.account.UsageHistory

/** State of loading the usage history. */
sealed interface UsageState {
    data object Loading : UsageState
    /**
     * As a data class, two Loaded states with equal histories compare equal.
     */
    data class Loaded(val history: UsageHistory) : UsageState
    data object Failed : UsageState
}
