/*
 * Wraps killSwitch on a bound PolicyCommands as a (KillSwitchMode) -> Unit. invoke casts the
 * stored receiver and passes the mode unchanged.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.KillSwitchMode

private class KillSwitchReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "killSwitch", "killSwitch(Lnet/veldevel/policy/KillSwitchMode;)V", 0,
), (KillSwitchMode) -> Unit {
    override fun invoke(mode: KillSwitchMode) { (receiver as PolicyCommands).killSwitch(mode) }
}
