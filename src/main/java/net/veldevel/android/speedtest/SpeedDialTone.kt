/*
 * Gives download and upload each a fixed trio of start, middle and end colors.
 */
package net.veldevel.android.speedtest

import androidx.compose.ui.graphics.Color

internal enum class SpeedDialTone(
    val start: Color,
    val middle: Color,
    val end: Color,
) {
    DOWNLOAD(Color(0xFF5D94FF), Color(0xFF8CB4FF), Color(0xFF7FE0B5)),
    UPLOAD(Color(0xFF7A8FFF), Color(0xFF99ADFF), Color(0xFFB6C6FF)),
}
