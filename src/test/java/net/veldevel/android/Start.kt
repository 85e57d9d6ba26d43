package net.veldevel.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.time.Duration
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.SpeedStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: MainActivity under Robolectric (the host here), with the API stand-in on loopback and the app
 * pointed at it. Runs for -Dstart.seconds (default 20), then writes target/start.png.
 * `mvn -B test -Dtest=Start -Dstart.seconds=20`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.install()
        // Frames come with the clock, as on a device (Compose animations run without end).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val api = ApiStandIn.start()
        val speed = SpeedStandIn.start(api.data.nodes.map { it.id })
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.run(System.getProperty("start.seconds", "20").toLong() * 1000)
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            Host.stopServices()
            speed.stop()
            api.stop()
        }
    }
}
