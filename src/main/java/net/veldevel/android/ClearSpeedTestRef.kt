/*
 * Binds SpeedTestController.clear to a no-argument callback on the captured controller.
 */
package net.veldevel.android

private class ClearSpeedTestRef(private val controller: net.veldevel.android.speedtest.SpeedTestController) : () -> Unit {
	override fun invoke() = controller.clear()
}
