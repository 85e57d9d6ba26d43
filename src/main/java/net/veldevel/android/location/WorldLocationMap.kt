/*
 * Renders an interactive world map: a Canvas draws grid lines, atlas country and province
 * outlines, area labels and mark dots, and composable Surfaces on top show mark labels, a center
 * pin and zoom buttons. While a drag or pinch is in progress the map shows a local liveCamera;
 * otherwise it shows settledCamera. Gesture steps update only liveCamera, and the final value goes
 * to onCamera when the gesture ends, so the caller owns the settled state. Mark label rectangles
 * are placed once per composition before drawing. The Canvas then reserves them against area
 * labels and draws leader lines to them, and the overlay positions its Surfaces on the same
 * rectangles. Area labels go through drawAreaLabel, which claims space in one shared list in call
 * order, so earlier calls win a contested spot.
 */
package net.veldevel.android.location

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import net.veldevel.android.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lowest camera zoom: pinch zoom-out and the zoom-out button clamp to it, and the button is
 * disabled once the camera reaches it.
 */
internal const val MIN_MAP_ZOOM = 1f

/**
 * Highest camera zoom: pinch, double tap and the zoom-in button clamp to it, and the zoom-in
 * button is disabled once the camera reaches it.
 */
internal const val MAX_MAP_ZOOM = 28f

/**
 * Reports pan/zoom steps once the gesture has moved past the touch slop and
 * calls [onFinish] when such a gesture ends.
 */
internal suspend fun PointerInputScope.trackMapGestures(
    onMove: (centroid: Offset, pan: Offset, zoom: Float) -> Unit,
    onFinish: () -> Unit,
) {
    // Runs once per gesture, so the pan, zoom and slop accumulators below start fresh for every
    // new touch.
    awaitEachGesture {
        // Passing requireUnconsumed = false starts tracking even when the down was already
        // consumed by another handler.
        awaitFirstDown(requireUnconsumed = false)
        var pan = Offset.Zero
        var pastTouchSlop = false
        // Product of the per-event zoom factors, gathered only until the touch slop is crossed.
        var zoom = 1f
        try {
            do {
                val event = awaitPointerEvent()
                // Ends this gesture as soon as any change was consumed elsewhere; the finally
                // block still commits if the slop had been crossed.
                if (event.changes.any { it.isConsumed }) break
                val panChange = event.calculatePan()
                val zoomChange = event.calculateZoom()
                if (!pastTouchSlop) {
                    pan += panChange
                    zoom *= zoomChange
                    // Turns pinch scale into a pixel distance so it can be compared with the slop.
                    // For example, an accumulated zoom of 1.1 with a centroid size of 100 px gives
                    // 10 px of motion.
                    val zoomMotion = abs(1 - zoom) * event.calculateCentroidSize(useCurrent = false)
                    // Recomputed only while false, so once either pan or pinch passes the slop it
                    // stays true for the rest of the gesture.
                    pastTouchSlop = pan.getDistance() > viewConfiguration.touchSlop ||
                        zoomMotion > viewConfiguration.touchSlop
                }
                // Steps with no movement are skipped, so onMove never receives identity pan and
                // zoom values.
                if (pastTouchSlop && (panChange != Offset.Zero || zoomChange != 1f)) {
                    onMove(event.calculateCentroid(useCurrent = false), panChange, zoomChange)
                    // Moved changes are consumed only after the slop is passed, so small motions
                    // stay available to other handlers such as the tap detector.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            } while (event.changes.any { it.pressed })
        } finally {
            // Runs in finally so that a cancelled or interrupted gesture still commits its camera.
            // It is skipped when the slop was never crossed, so plain taps commit nothing.
            if (pastTouchSlop) onFinish()
        }
    }
}

/**
 * Draws the map for settledCamera, or for the in-progress gesture camera, and reports every camera
 * change through onCamera. It never stores a settled camera itself, so zoom buttons, double tap
 * and drag results take effect only if the caller feeds onCamera's value back as settledCamera.
 * onSelectNode receives a NODE mark's coordinates when that mark's label is tapped.
 */
@Composable
fun WorldLocationMap(
    atlas: LocationAtlas?,
    settledCamera: LocationCamera,
    marks: List<LocationMark>,
    onCamera: (LocationCamera) -> Unit,
    onSelectNode: (MockCoordinates) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Non-null only from the first gesture step past the slop until that gesture finishes.
    var liveCamera by remember { mutableStateOf<LocationCamera?>(null) }
    val camera = liveCamera ?: settledCamera
    // The pointerInput(Unit) blocks are never restarted. These updated states let their lambdas
    // read the newest settledCamera and onCamera instead of the values captured at first
    // composition.
    val latestCamera by rememberUpdatedState(settledCamera)
    val latestOnCamera by rememberUpdatedState(onCamera)
    // Keeps a cache of up to 180 text layouts, so the same area labels measured on each redraw can
    // be reused.
    val labelMeasurer = rememberTextMeasurer(180)
    // Selects which name MapArea.label returns, based on the language of the first configured
    // locale.
    val isFa = LocalConfiguration.current.locales[0].language == "fa"
    val mapDescription = stringResource(R.string.fake_location_map_description)
    val zoomInDescription = stringResource(R.string.fake_location_zoom_in)
    val zoomOutDescription = stringResource(R.string.fake_location_zoom_out)
    val occupiedTerritoriesLabel =
        stringResource(R.string.fake_location_occupied_territories)

    BoxWithConstraints(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(Color(0xFF09182C))
            .testTag("fake-location-map")
            .semantics(mergeDescendants = false) {
                contentDescription = mapDescription
            },
    ) {
        // The Canvas below fills this box, so sizes computed from these constraints match the
        // Canvas size, and mark label rectangles placed here line up with the drawing.
        val densityForSize = LocalDensity.current
        val canvasSize = Size(
            with(densityForSize) { maxWidth.toPx() },
            with(densityForSize) { maxHeight.toPx() },
        )
        val labelHeight = with(densityForSize) { 33.dp.toPx() }
        val labelGap = with(densityForSize) { 10.dp.toPx() }
        // Matches the 132.dp width given to the overlay label Surfaces. labelHeight is only the
        // height used for placement; the Surfaces themselves are not forced to it.
        val labelWidth = with(densityForSize) { 132.dp.toPx() }
        val displayCenter = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
        // Area covered by the center pin icon; labels are kept out of it.
        val pinObstacle = Rect(
            displayCenter - with(densityForSize) { Offset(17.dp.toPx(), 34.dp.toPx()) },
            displayCenter + with(densityForSize) { Offset(17.dp.toPx(), 6.dp.toPx()) },
        )
        // Mark labels that found a free spot, paired with their pixel rectangles. This list is
        // read by the Canvas and by the overlay.
        val markLabels = mutableListOf<Pair<LocationMark, Rect>>()
        // Marks are placed in kind order, so earlier kinds claim positions first and later ones
        // take what is left.
        marks.sortedBy { it.kind }.forEach { mark ->
            val projected = camera.project(mark.coordinates, canvasSize)
            // Marks within labelGap of any canvas edge get no label, although their dots are still
            // drawn later.
            if (projected.x !in labelGap..(canvasSize.width - labelGap) ||
                projected.y !in labelGap..(canvasSize.height - labelGap)
            ) return@forEach
            // Tries a spot right of the mark first, then left, each clamped inside the canvas.
            // distinct drops the duplicate when both clamp to the same x, for example 0 when the
            // canvas is narrower than labelWidth.
            val xCandidates = listOf(
                projected.x + labelGap,
                projected.x - labelWidth - labelGap,
            ).map {
                it.coerceIn(0f, (canvasSize.width - labelWidth).coerceAtLeast(0f))
            }.distinct()
            // Top edge that centers the label vertically on the mark.
            val stackedTop = projected.y - labelHeight / 2f
            // Candidates run from the centered row outward, alternating one labelHeight up and one
            // down, with right before left in each row. For example, with a 33 px height and a
            // mark at y = 200, the tops are 183.5, then 150.5 and 216.5, then 117.5 and 249.5.
            // Radius goes up to marks.size so there are enough rows to step past other stacked
            // labels.
            val candidates = buildList {
                for (radius in 0..marks.size) {
                    val yCandidates = if (radius == 0) listOf(stackedTop) else {
                        val distance = radius * labelHeight
                        listOf(stackedTop - distance, stackedTop + distance)
                    }
                    for (y in yCandidates) {
                        for (x in xCandidates) {
                            add(Rect(x, y, x + labelWidth, y + labelHeight))
                        }
                    }
                }
            }
            // Takes the first candidate that stays within the canvas height, avoids the pin and
            // overlaps no earlier mark label; if none fits, the mark is left unlabeled.
            val rect = candidates.firstOrNull { candidate ->
                candidate.top >= 0f && candidate.bottom <= canvasSize.height &&
                    !candidate.overlaps(pinObstacle) &&
                    markLabels.none { (_, placed) -> placed.overlaps(candidate) }
            } ?: return@forEach
            markLabels += mark to rect
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // onMove turns pixel deltas into degrees and ignores the centroid, so pinch
                    // zoom keeps the view center fixed. onFinish hands the final live camera to
                    // the caller and clears it, so the map falls back to settledCamera and snaps
                    // back if the caller ignores the value.
                    trackMapGestures(
                        onMove = { _, pan, zoom ->
                            val current = liveCamera ?: latestCamera
                            val scale = current.scale(size.toSize())
                            if (scale > 0f) {
                                // Dragging right moves the center west by pan.x / scale degrees,
                                // and dragging down raises the latitude. For example, at 4 px per
                                // degree a 40 px drag to the right lowers the longitude by 10,
                                // wrapped into range. Zoom is multiplied and then clamped.
                                liveCamera = current.copy(
                                    point = MockCoordinates(
                                        current.point.latitude + pan.y / scale,
                                        wrapLongitude(current.point.longitude - pan.x / scale),
                                    ),
                                    zoom = (current.zoom * zoom).coerceIn(MIN_MAP_ZOOM, MAX_MAP_ZOOM),
                                )
                            }
                        },
                        onFinish = {
                            liveCamera?.let { latestOnCamera(it) }
                            liveCamera = null
                        },
                    )
                }
                .pointerInput(Unit) {
                    // Double tap zooms by 1.6 from the settled camera, clamps the result and
                    // reports it directly without touching liveCamera.
                    detectTapGestures(
                        onDoubleTap = {
                            latestOnCamera(
                                latestCamera.copy(
                                    zoom = (latestCamera.zoom * 1.6f).coerceAtMost(MAX_MAP_ZOOM),
                                ),
                            )
                        },
                    )
                },
        ) {
            // Pixels per degree for this camera. Nothing is drawn unless it is positive, which
            // also protects the divisions by scale below.
            val scale = camera.scale(size)
            if (scale <= 0f) return@Canvas

            // Pixel position of the world corner at longitude -180, latitude 90; degree space uses
            // x = longitude + 180 and y = 90 - latitude. For example, a 400 by 300 canvas, a
            // camera at 0,0 and scale 2 give (200 - 360, 150 - 180) = (-160, -30).
            val topLeft = Offset(
                center.x - ((camera.point.longitude + 180) * scale).toFloat(),
                center.y - ((90 - camera.point.latitude) * scale).toFloat(),
            )
            val land = Color(0xFF213B57)
            val countryBorder = Color(0xFF89AAC7)
            val provinceBorder = Color(0xFF4B637F)
            // From zoom 4.2 up, province outlines and labels are shown and country borders are
            // drawn wider.
            val detailedBoundaries = camera.zoom >= 4.2f
            // Outlines are drawn in degree space, so stroke widths are divided by the scale.
            val countryBorderStroke =
                Stroke(width = (if (detailedBoundaries) 1.15f else 0.85f).dp.toPx() / scale)
            val provinceBorderStroke =
                Stroke(width = 0.55f.dp.toPx() / scale)
            // Clips all map drawing to the canvas bounds, so outlines from the shifted world
            // copies do not spill past it.
            clipRect {
                val grid = Color(0xFF132640)
                // Grid spacing in degrees, made finer as zoom rises.
                val longitudeStep = when {
                    camera.zoom < 3f -> 30
                    camera.zoom < 9f -> 10
                    else -> 5
                }
                // Each meridian is projected, and only lines that land inside the canvas width are
                // drawn.
                for (longitude in -180 until 180 step longitudeStep) {
                    val startX = camera.project(
                        MockCoordinates(0.0, longitude.toDouble()),
                        size,
                    ).x
                    if (startX !in 0f..size.width) continue
                    drawLine(grid, Offset(startX, 0f), Offset(startX, size.height))
                }
                // Parallels reuse the same step and are projected at the camera longitude, since
                // only the y value is used.
                for (latitude in -90..90 step longitudeStep) {
                    val y = camera.project(
                        MockCoordinates(latitude.toDouble(), camera.point.longitude),
                        size,
                    ).y
                    if (y !in 0f..size.height) continue
                    drawLine(grid, Offset(0f, y), Offset(size.width, y))
                }
                val visibleRects = mutableListOf<Rect>()
                // Draws three world copies shifted by 360 degrees, so the map continues past the
                // antimeridian while panning.
                for (worldCopy in -1..1) {
                    val copyLeft = topLeft.x + worldCopy * 360 * scale
                    // The visible window expressed in this copy's degree space, where x runs
                    // 0..360. For example, with topLeft.x = -160, scale 2 and width 400, copy 0
                    // covers x 80..280. Copy 1 covers -280..-80 and copy -1 covers 440..640, so
                    // both are skipped.
                    val lonLat = Rect(
                        -copyLeft / scale,
                        -topLeft.y / scale,
                        (size.width - copyLeft) / scale,
                        (size.height - topLeft.y) / scale,
                    )
                    // Copies whose window misses the 0..360 range draw nothing and are not used
                    // for labels.
                    if (lonLat.right < 0 || lonLat.left > 360) continue
                    visibleRects += lonLat
                    // With no atlas, or no outlines in it, the copy is left blank.
                    val country = atlas?.countryOutlines?.visible(lonLat).orEmpty()
                    val province = if (detailedBoundaries) {
                        atlas?.provinceOutlines?.visible(lonLat).orEmpty()
                    } else {
                        emptyList()
                    }
                    // Maps degree units to pixels for this copy, which is why the stroke widths
                    // above are divided by scale.
                    withTransform({
                        translate(left = copyLeft, top = topLeft.y)
                        scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                    }) {
                        // Land fills are drawn first, then province borders, then country borders,
                        // so country borders stay on top.
                        country.forEach { outline ->
                            drawPath(outline.path, land)
                        }
                        province.forEach { outline ->
                            drawPath(
                                outline.path,
                                provinceBorder,
                                style = provinceBorderStroke,
                            )
                        }
                        country.forEach { outline ->
                            drawPath(
                                outline.path,
                                countryBorder,
                                style = countryBorderStroke,
                            )
                        }
                    }
                }

                // Keep every label on one shared placement registry so country
                // names, the primary occupied-territory callout, and admin-1
                // labels never occupy the same pixels at once.
                val placedLabels = mutableListOf(pinObstacle)
                // Besides the pin area it starts with, the registry also holds every mark label
                // rectangle, so area labels never cover the overlay Surfaces.
                placedLabels += markLabels.map { (_, rect) -> rect }
                // The blurred shadow with zero offset draws a soft halo behind the text rather
                // than a drop shadow.
                val countryLabelStyle = TextStyle(
                    color = Color(0xFFE2ECF7),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    shadow = Shadow(
                        color = Color(0xFF09182C),
                        offset = Offset.Zero,
                        blurRadius = 3f,
                    ),
                )
                val provinceLabelStyle = countryLabelStyle.copy(
                    color = Color(0xFFBDCCE0),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                )
                // Country labels are taken per visible world copy, using the same windows as the
                // outlines.
                visibleRects.forEach { lonLat ->
                    val visible = atlas?.countryLabels?.visible(lonLat).orEmpty()
                    // From zoom 8, the first visible label with country "IL" is pulled out and
                    // drawn before all others, so it claims space first.
                    val occupied = if (camera.zoom >= 8f) {
                        visible.firstOrNull { it.country == "IL" }
                    } else {
                        null
                    }
                    occupied?.let {
                        drawAreaLabel(
                            camera = camera,
                            occupiedLabel = occupiedTerritoriesLabel,
                            isFa = isFa,
                            countryStyle = countryLabelStyle,
                            provinceStyle = provinceLabelStyle,
                            measurer = labelMeasurer,
                            reserved = placedLabels,
                            item = it,
                            province = false,
                        )
                    }
                    visible.forEach {
                        // Skips the label already drawn above, matched by identity. Below zoom 2,
                        // only ranks 0 to 4 are drawn.
                        if (it === occupied ||
                            (camera.zoom < 2f && (it.rank < 0 || it.rank >= 5))
                        ) return@forEach
                        drawAreaLabel(
                            camera = camera,
                            occupiedLabel = occupiedTerritoriesLabel,
                            isFa = isFa,
                            countryStyle = countryLabelStyle,
                            provinceStyle = provinceLabelStyle,
                            measurer = labelMeasurer,
                            reserved = placedLabels,
                            item = it,
                            province = false,
                        )
                    }
                }
                // Province labels come after all country labels, so they fill only the space left.
                // From zoom 8 every rank is drawn; below that only ranks 0 to 5.
                if (detailedBoundaries) visibleRects.forEach { lonLat ->
                    val provinces = atlas?.provinceLabels?.visible(lonLat).orEmpty()
                    provinces.forEach {
                        if (camera.zoom >= 8f || it.rank in 0..5) {
                            drawAreaLabel(
                                camera = camera,
                                occupiedLabel = occupiedTerritoriesLabel,
                                isFa = isFa,
                                countryStyle = countryLabelStyle,
                                provinceStyle = provinceLabelStyle,
                                measurer = labelMeasurer,
                                reserved = placedLabels,
                                item = it,
                                province = true,
                            )
                        }
                    }
                }
                // Each leader line runs from the mark dot to the nearer vertical edge of its
                // label: the left edge when the label sits to the right, otherwise the right edge.
                markLabels.forEach { (mark, rect) ->
                    val projected = camera.project(mark.coordinates, size)
                    val leaderEnd = Offset(
                        if (rect.left > projected.x) rect.left else rect.right,
                        rect.center.y,
                    )
                    drawLine(
                        mark.kind.color.copy(alpha = 0.55f),
                        projected,
                        leaderEnd,
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // Dots are drawn for every mark, labeled or not, and after all labels, so they
                // stay on top. Each dot is a halo, a ring and a core.
                marks.forEach { mark ->
                    val point = camera.project(mark.coordinates, size)
                    drawCircle(mark.kind.color.copy(alpha = 0.26f), 10.dp.toPx(), point)
                    drawCircle(Color(0xFF09182C), 5.5f.dp.toPx(), point)
                    drawCircle(mark.kind.color, 3.5f.dp.toPx(), point)
                }
            }
        }

        // Places the overlay Surfaces on the rectangles chosen before drawing. The lambda form of
        // absoluteOffset applies the offset at placement time.
        markLabels.forEach { (mark, rect) ->
            val labelModifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .absoluteOffset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                .width(132.dp)
            // Only NODE labels are clickable and call onSelectNode; other kinds show a plain label
            // tinted with the kind's color.
            if (mark.kind == LocationMarkKind.NODE) {
                Surface(
                    onClick = { onSelectNode(mark.coordinates) },
                    modifier = labelModifier.testTag("fake-location-node-map-tag"),
                    shape = MaterialTheme.shapes.small,
                    color = Color(0xFF213C61),
                    contentColor = Color(0xFFE3EEFF),
                ) {
                    Text(
                        mark.label,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else {
                Surface(
                    modifier = labelModifier,
                    shape = MaterialTheme.shapes.small,
                    color = Color(0xEB10283E),
                    contentColor = mark.kind.color,
                ) {
                    Text(
                        mark.label,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The 34.dp icon is centered and then lifted by 17.dp, so its bottom tip sits on the map
        // center. pinObstacle covers this area plus 6.dp below it.
        Icon(
            imageVector = Icons.Filled.Place,
            contentDescription = stringResource(R.string.fake_location_pin),
            modifier = Modifier.align(Alignment.Center).absoluteOffset(y = (-17).dp).size(34.dp),
            tint = Color(0xFFFFCD75),
        )
        // The zoom buttons act on the camera currently shown and report the result through
        // onCamera.
        Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Surface(shape = CircleShape, color = Color(0xF0203451), contentColor = Color.White) {
                // Multiplies zoom by 1.6 and clamps it to MAX_MAP_ZOOM.
                IconButton(
                    onClick = {
                        onCamera(
                            camera.copy(zoom = (camera.zoom * 1.6f).coerceAtMost(MAX_MAP_ZOOM)),
                        )
                    },
                    enabled = camera.zoom < MAX_MAP_ZOOM,
                ) { Icon(Icons.Default.Add, zoomInDescription) }
            }
            Surface(shape = CircleShape, color = Color(0xF0203451), contentColor = Color.White) {
                // Divides zoom by 1.6 and clamps it to MIN_MAP_ZOOM. The description is set on the
                // button's semantics and the icon has none, so it is announced only once.
                IconButton(
                    onClick = {
                        onCamera(
                            camera.copy(
                                zoom = (camera.zoom / 1.6f).coerceAtLeast(MIN_MAP_ZOOM),
                            ),
                        )
                    },
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = zoomOutDescription
                    },
                    enabled = camera.zoom > MIN_MAP_ZOOM,
                ) { Icon(Icons.Filled.Remove, contentDescription = null) }
            }
        }
    }
}

/**
 * Measures one area label at its projected anchor and draws it only if its padded rectangle fits
 * in the canvas and overlaps nothing in reserved. When drawn, that rectangle is added to reserved,
 * so the order of calls decides which label wins a contested spot.
 */
private fun DrawScope.drawAreaLabel(
    camera: LocationCamera,
    occupiedLabel: String,
    isFa: Boolean,
    countryStyle: TextStyle,
    provinceStyle: TextStyle,
    measurer: TextMeasurer,
    reserved: MutableList<Rect>,
    item: MapArea,
    province: Boolean,
) {
    val projected = camera.project(item.point, size)
    // Anchors within 8 px of any canvas edge are skipped.
    if (projected.x < 8f || projected.x > size.width - 8f) return
    if (projected.y < 8f || projected.y > size.height - 8f) return
    // Only country-level items with country "IL" are treated this way; their text is replaced by
    // occupiedLabel.
    val isOccupied = !province && item.country == "IL"
    val layout = measurer.measure(
        text = if (isOccupied) {
            occupiedLabel
        } else {
            item.label(isFa)
        },
        style = if (province) provinceStyle else countryStyle,
        maxLines = 1,
    )
    // This local size shadows the DrawScope size, so labelFits reads this.size for the canvas
    // bounds.
    val size = Offset(layout.size.width.toFloat(), layout.size.height.toFloat())
    val initialTopLeft = projected - Offset(size.x / 2f, size.y / 2f)
    // Extra space around the text, in pixels, that is used for collision checks and reservation.
    val padding = Offset(5f, 3f)

    fun labelFits(topLeft: Offset): Boolean {
        val rect = Rect(topLeft - padding, topLeft + size + padding)
        return rect.left >= 0f && rect.right <= this.size.width &&
            rect.top >= 0f && rect.bottom <= this.size.height &&
            reserved.none { it.overlaps(rect) }
    }

    // An occupied label at zoom 8 or above tries left, centered, right, above and below its
    // anchor, in that order. Every other label tries only the centered spot and is dropped if that
    // spot is taken.
    val topLeft = if (isOccupied && camera.zoom >= 8f) {
        val offset = 6.dp.toPx()
        listOf(
            Offset(projected.x - size.x - offset, initialTopLeft.y),
            initialTopLeft,
            Offset(projected.x + offset, initialTopLeft.y),
            Offset(initialTopLeft.x, projected.y - size.y - offset),
            Offset(initialTopLeft.x, projected.y + offset),
        ).firstOrNull { labelFits(it) } ?: return
    } else if (labelFits(initialTopLeft)) {
        initialTopLeft
    } else {
        return
    }
    // Reserves the padded rectangle, so later labels, including provinces, must avoid it.
    reserved += Rect(topLeft - padding, topLeft + size + padding)
    // A leader line is drawn only when the label moved off its anchor. Clamping the anchor into
    // the text box gives the nearest point on the box; for example, a label placed to the left
    // ends the line at its right edge.
    if (topLeft != initialTopLeft) {
        val leaderEnd = Offset(
            projected.x.coerceIn(topLeft.x, topLeft.x + size.x),
            projected.y.coerceIn(topLeft.y, topLeft.y + size.y),
        )
        drawLine(
            color = countryStyle.color.copy(alpha = 0.60f),
            start = projected,
            end = leaderEnd,
            strokeWidth = 0.75.dp.toPx(),
        )
    }
    drawText(layout, topLeft = topLeft)
}

/**
 * Maps any longitude into [-180, 180). The Double % operator keeps the dividend's sign, so 360 is
 * added before a second modulo. For example, 190 gives -170, -190 gives 170, and 180 gives -180.
 */
internal fun wrapLongitude(longitude: Double): Double {
    return ((longitude + 180) % 360 + 360) % 360 - 180
}
