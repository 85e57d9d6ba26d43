package net.veldevel.android

import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.StandInAccount

/** The password of the accounts the tests create. */
const val PASSWORD = "correct horse battery"

/** Adds the stand-in account [name] with [password] and no email, on the free plan like any new account. */
fun ApiStandIn.addAccount(name: String, password: String = PASSWORD) = synchronized(data) {
    val id = data.hexId()
    data.accounts[id] = StandInAccount(id, name, data.hash(password, id), "")
}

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
