package net.veldevel.android.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import net.veldevel.policy.TrafficSample
import net.veldevel.policy.trafficChartMax

/** The widgets' speed chart: download (filled) and upload lines over the samples, as a bitmap. */
object SpeedChart {
    private const val WIDTH = 480
    private const val HEIGHT = 120
    private val DOWN = Color.parseColor("#7FE3A5")
    private val UP = Color.parseColor("#FFD27F")

    fun draw(samples: List<TrafficSample>): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        // A line needs two points; fewer samples give an empty chart.
        if (samples.size < 2) return bitmap
        val canvas = Canvas(bitmap)
        val top = trafficChartMax(samples)
        val start = samples.first().at
        val span = (samples.last().at - start).coerceAtLeast(1)
        fun x(sample: TrafficSample) = (sample.at - start).toFloat() / span * WIDTH
        // The 4px margin keeps the 3px stroke at the peak inside the bitmap.
        fun y(value: Long) = HEIGHT - minOf(value, top).toFloat() / top * (HEIGHT - 4)
        fun line(value: (TrafficSample) -> Long) = Path().apply {
            samples.forEachIndexed { i, s -> if (i == 0) moveTo(x(s), y(value(s))) else lineTo(x(s), y(value(s))) }
        }

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val down = line { it.down }
        val fill = Path(down).apply {
            lineTo(x(samples.last()), HEIGHT.toFloat())
            lineTo(x(samples.first()), HEIGHT.toFloat())
            close()
        }
        canvas.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DOWN; alpha = 70 })
        canvas.drawPath(down, stroke.apply { color = DOWN })
        canvas.drawPath(line { it.up }, stroke.apply { color = UP })
        return bitmap
    }
}
