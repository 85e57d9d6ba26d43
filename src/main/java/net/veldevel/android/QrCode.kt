/*
 * Encodes content into a QR module grid, recomputed only when content changes, then paints each
 * dark module as a black square on white, using one cell size so the whole grid fits.
 */
package net.veldevel.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** [content] as a black-on-white QR code, scaled to fit the modifier's size. */
@Composable
fun QrCode(content: String, modifier: Modifier = Modifier) {
    // Width and height 0 ask for the bare module grid (with a one-module quiet zone).
    val matrix = remember(content) {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    // Read here because stringResource is composable and cannot run inside the semantics block.
    val description = stringResource(R.string.qr_description)
    Canvas(modifier.background(Color.White).semantics { contentDescription = description }) {
        // The smaller ratio keeps cells square and the grid inside both sides: a 300 by 200 canvas
        // with a 25-module grid gives min(12, 8) = 8, a 200-pixel grid drawn from the top-left.
        val cell = minOf(size.width / matrix.width, size.height / matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // A set bit is a dark module; unset cells show the white background.
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
