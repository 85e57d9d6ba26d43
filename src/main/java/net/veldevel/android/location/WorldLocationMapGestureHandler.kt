/*
 * Turns drag and pinch frames from pointer input into a camera held in shared mutable state, so
 * the map can show the gesture live, then hands the finished camera to a callback and clears that
 * state.
 */
package net.veldevel.android.location

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Applies drag/zoom gestures to a transient [gestureCamera] and commits it
 * through [update] once the gesture ends.
 */
internal class WorldLocationMapGestureHandler(
    private val gestureCamera: MutableState<LocationCamera?>,
    private val latest: State<LocationCamera>,
    private val update: State<(LocationCamera) -> Unit>,
) {
    /**
     * latest and update are read through State on every frame rather than captured at
     * construction, so the newest committed camera and callback are always the ones used.
     */
    suspend operator fun invoke(scope: PointerInputScope) = with(scope) {
        // Order in onFinish matters: the camera goes to update before it is nulled. If
        // nothing was applied, nothing is sent, and clearing makes the next gesture start again
        // from latest.
        trackMapGestures(
            onMove = { centroid, pan, zoom ->
                val gestureSize = Size(size.width.toFloat(), size.height.toFloat())
                // Gesture frames accumulate on the transient camera, starting
                // from the latest committed one.
                gestureCamera.value =
                    (gestureCamera.value ?: latest.value).gesture(pan, zoom, centroid, gestureSize)
            },
            onFinish = {
                gestureCamera.value?.let { update.value(it) }
                gestureCamera.value = null
            },
        )
    }
}
