/*
 * Turns single and double taps into new cameras built from the current committed one and sends
 * each straight to a shared update callback, with no transient state in between.
 */
package net.veldevel.android.location

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

/** Forwards tap and double-tap to the latest whole-camera transforms. */
internal class WorldLocationMapTapHandler(
    private val update: State<(LocationCamera) -> Unit>,
    private val latest: State<LocationCamera>,
) {
    /**
     * Surface size is read at each tap, so recentring uses the current dimensions even after a
     * resize.
     */
    suspend operator fun invoke(scope: PointerInputScope) = with(scope) {
        // Because onDoubleTap is supplied, detectTapGestures holds onTap until the double-tap
        // window passes, so a double tap does not also recentre twice. A single tap keeps the
        // zoom; a double tap turns zoom 10 into 18, while 20 would give 36 and is held at 28.
        detectTapGestures(
            onDoubleTap = { offset ->
                val size = Size(scope.size.width.toFloat(), scope.size.height.toFloat())
                // Double-tap centers on the tapped point and zooms in by 1.8x,
                // capped at 28.
                latest.value.let { current ->
                    update.value(
                        current.copy(
                            point = current.at(offset, size),
                            zoom = (current.zoom * 1.8f).coerceAtMost(MAX_MAP_ZOOM),
                        )
                    )
                }
            },
            onTap = { offset ->
                val size = Size(scope.size.width.toFloat(), scope.size.height.toFloat())
                update.value(
                    latest.value.copy(
                        point = latest.value.at(offset, size),
                    )
                )
            },
        )
    }
}
