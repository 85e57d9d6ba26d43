package net.veldevel.android

import net.veldevel.standin.ApiStandIn

/**
 * Test code alone may turn a stand-in account paid: a monthly plan with 50 GB, for the paid paths
 * (connect, purchases, paid speed-test providers). Nothing in the app or the stand-in can.
 */
fun ApiStandIn.setPaid(username: String) = data.change(username) {
    it.planId = "monthly"
    it.months = 1
    it.quotaBytes = 50L shl 30
    it.expiresAt = System.currentTimeMillis() / 1000 + 30 * 86_400
}
