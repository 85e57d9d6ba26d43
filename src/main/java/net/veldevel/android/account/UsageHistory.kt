package net.veldevel.android.account

/** A usage history: daily totals and their overall total. */
class UsageHistory(val days: List<UsageDay>, val total: Long) {
    val isEmpty: Boolean get() = total <= 0L

    /** The busiest day, or `null` when there is no recorded usage. */
    val peak: UsageDay?
        get() = days.maxByOrNull { it.bytes }?.takeIf { it.bytes > 0 }

    /**
     * Integer division truncates: total 10 over 3 days gives 3; no days gives 0.
     */
    val average: Long
        get() = if (days.isEmpty()) 0 else total / days.size
}
