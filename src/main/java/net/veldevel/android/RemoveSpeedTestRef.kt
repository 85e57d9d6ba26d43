/*
 * Binds SpeedTestController.remove to a one-string callback, forwarding the argument unchanged.
 */
package net.veldevel.android

private class RemoveSpeedTestRef(private val controller: net.veldevel.android.speedtest.SpeedTestController) : (String) -> Unit {
	override fun invoke(id: String) = controller.remove(id)
}
