package net.veldevel.android.account

/** One day's usage total. */
class UsageDay(val day: Long, val bytes: Long)
