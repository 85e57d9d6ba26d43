/*
 * Function value bound to one SpeedTestController that starts a test with a mode, two flags and a
 * target string.
 */
package net.veldevel.android

private class StartSpeedTestRef(private val controller: net.veldevel.android.speedtest.SpeedTestController) : (net.veldevel.android.speedtest.SpeedMode, Boolean, Boolean, String) -> Unit {
	/**
	 * Arguments are forwarded positionally, so both flags must be passed in start's parameter
	 * order.
	 */
	override fun invoke(mode: net.veldevel.android.speedtest.SpeedMode, consent: Boolean, save: Boolean, target: String) = controller.start(mode, consent, save, target)
}
