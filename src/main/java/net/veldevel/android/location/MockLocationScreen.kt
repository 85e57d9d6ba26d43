/*
 * Shows a world map where the user picks a fake device location, then starts, updates or stops
 * MockLocationService at that point. MockLocationScreen gathers live inputs: the service status,
 * the tunnel's connected server and exit IP, an atlas loaded off the main thread, the node's map
 * point and the last real location. It passes these to FakeLocationContent, which owns only the
 * camera and selection state and reports user actions back through callbacks. A bottom-sheet form
 * takes typed coordinates and normalizes localized digits before parsing. Starting goes through a
 * subscription check, and on API 33 and later a notification permission request, before
 * MockLocationService.start is called.
 */
package net.veldevel.android.location

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.veldevel.android.R
import net.veldevel.android.SangTheme
import net.veldevel.android.account.ServerNode
import net.veldevel.android.vpn.TunnelRuntime
import java.text.NumberFormat

@Composable
fun MockLocationScreen(
    servers: List<ServerNode> = emptyList(),
    subscribed: Boolean = true,
    onSubscriptionRequired: () -> Unit = {},
) {
    val context = LocalContext.current
    val status by MockLocationService.state.collectAsStateWithLifecycle()
    val tunnel by TunnelRuntime.state.collectAsStateWithLifecycle()
    val traffic = TunnelRuntime.traffic.collectAsStateWithLifecycle()
    // The connected server is the entry in servers whose id matches the tunnel's connected id. It
    // is null when disconnected or when that id is not in the list.
    val node = servers.firstOrNull { it.id == tunnel.connectedServerId }
    // The atlas is read once per application context on the IO dispatcher. Any failure becomes
    // null, so the map and node lookup simply work without it.
    val atlasState = produceState<LocationAtlas?>(null, context.applicationContext) {
        value = withContext(Dispatchers.IO) {
            runCatching { LocationAtlas.read(context.applicationContext) }.getOrNull()
        }
    }
    val atlas = atlasState.value
    val exitIp = traffic.value?.exitIp
    // The point is cleared first on every key change, so a previous server's point is never shown
    // while the new lookup runs. The lookup tries the server address first and falls back to the
    // traffic exit IP. Without an atlas or a connected node it stays null.
    val nodeState = produceState<MockCoordinates?>(null, node, exitIp, atlas) {
        value = null
        val source = atlasState.value ?: return@produceState
        val connected = node ?: return@produceState
        value = withContext(Dispatchers.IO) {
            locateNodePoint(source, connected, context.applicationContext, traffic)
        }
    }
    // This is re-read on every resume, so a change made in the settings screen opened by
    // onSettings shows up when the user returns.
    var selected by remember { mutableStateOf(MockLocationService.isSelected(context)) }
    var settingsFailed by remember { mutableStateOf(false) }
    // The point is stored as a latitude and longitude pair in saveable state, so it survives
    // activity recreation while the notification permission dialog is up.
    var pendingPoint by rememberSaveable { mutableStateOf<DoubleArray?>(null) }
    // This is a counter whose only purpose is to restart the real-location effect when it is
    // incremented.
    var refreshTick by remember { mutableIntStateOf(0) }
    var real by remember { mutableStateOf<MockCoordinates?>(null) }
    var realUnavailable by remember { mutableStateOf(false) }
    // Either coarse or fine permission counts as granted. It is rechecked on every recomposition,
    // so a grant made elsewhere is seen on the next pass.
    val locationPermissionGranted =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    // Both the starting phase and the active phase count as faking.
    val faking =
        status is MockLocationStatus.Active || status == MockLocationStatus.Starting

    // Resuming bumps the tick, so the real location is fetched again after the user returns from
    // settings or a permission screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        selected = MockLocationService.isSelected(context)
        refreshTick += 1
    }
    // Without permission, both values are reset so the content shows the plain "show real" button
    // with no unavailable notice.
    LaunchedEffect(refreshTick, locationPermissionGranted, faking) {
        if (!locationPermissionGranted) {
            real = null
            realUnavailable = false
            return@LaunchedEffect
        }
        // While faking, an already known real point is kept rather than fetched again.
        if (faking && real != null) return@LaunchedEffect
        val last = realLocation(context, !faking)
        // A null result keeps any earlier point. The unavailable flag is set only when no real
        // point has ever been obtained.
        last?.let { real = it }
        realUnavailable = real == null
    }
    // The grant result is ignored. The tick bump reruns the effect, which rechecks the permission
    // itself.
    val realPermissions = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshTick += 1 }
    // The callback runs whether or not the permission was granted, and the stashed point is
    // started either way. For example, tapping start at (29.76, -95.37) on API 33 without the
    // permission stores that pair, shows the dialog, and then starts the service at
    // MockCoordinates(29.76, -95.37).
    val notificationPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) {
        pendingPoint?.let {
            MockLocationService.start(
                context,
                MockCoordinates(it[0], it[1]),
            )
        }
        // Clearing the point ensures a later permission result cannot start the service a second
        // time.
        pendingPoint = null
    }
    // A node mark exists only when there is both a connected server and a resolved point for it.
    val nodeMark = node?.let { current ->
        nodeState.value?.let { LocationMark(it, current.name, LocationMarkKind.NODE) }
    }
    FakeLocationContent(
        state = status,
        selected = selected,
        atlas = atlas,
        real = real,
        node = nodeMark,
        connected = node != null,
        settingsFailed = settingsFailed,
        realUnavailable = realUnavailable,
        subscribed = subscribed,
        onShowReal = {
            if (locationPermissionGranted) {
                // When permission is already granted, a tick bump is enough to fetch again.
                refreshTick += 1
            } else {
                realPermissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        },
        onSettings = {
            settingsFailed = runCatching {
                // If no activity handles the intent, startActivity throws. runCatching turns that
                // into settingsFailed, which shows an error line in the setup card.
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            }.isFailure
        },
        onStart = { selection ->
            if (!subscribed) {
                // The subscription check comes before any permission request or service start.
                onSubscriptionRequired()
            } else if (
                Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The selection is stashed for the permission callback.
                pendingPoint = doubleArrayOf(selection.latitude, selection.longitude)
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                MockLocationService.start(context, selection)
            }
        },
        onStop = { MockLocationService.stop(context) },
    )
}

/**
 * The composable is stateless about service and location data, which arrive as parameters. Only
 * the camera, the selection flag and the sheet visibility live here in saveable state.
 */
@Composable
fun FakeLocationContent(
    state: MockLocationStatus,
    selected: Boolean,
    atlas: LocationAtlas? = null,
    real: MockCoordinates? = null,
    node: LocationMark? = null,
    connected: Boolean = false,
    settingsFailed: Boolean = false,
    realUnavailable: Boolean = false,
    subscribed: Boolean = true,
    onShowReal: () -> Unit = {},
    onSettings: () -> Unit = {},
    onStart: (MockCoordinates) -> Unit = {},
    onStop: () -> Unit = {},
) {
    val activeCoordinates =
        (state as? MockLocationStatus.Active)?.coordinates
    // Saveable initializers run once. With an active fake point the camera opens on it at zoom 5;
    // otherwise it opens at latitude 18, longitude 0, zoom 1. A later change in the active point
    // does not move the camera.
    var latitude by rememberSaveable { mutableDoubleStateOf(activeCoordinates?.latitude ?: 18.0) }
    var longitude by rememberSaveable { mutableDoubleStateOf(activeCoordinates?.longitude ?: 0.0) }
    var zoom by rememberSaveable { mutableFloatStateOf(if (activeCoordinates != null) 5f else 1f) }
    // This flag controls whether the camera centre counts as a choice. It starts false without an
    // active fake, so the initial default view cannot be started.
    var hasSelection by rememberSaveable { mutableStateOf(activeCoordinates != null) }
    var coordinatesVisible by rememberSaveable { mutableStateOf(false) }
    val center = MockCoordinates(latitude, longitude)
    val fakeCamera = LocationCamera(center, zoom)
    // ownsFake is true only in the Active state, not while starting.
    val ownsFake = activeCoordinates != null
    val starting = state == MockLocationStatus.Starting
    // When a fake location is active, the real mark and button use the "last real" label instead
    // of the plain one.
    val realLabel = stringResource(
        if (ownsFake) {
            R.string.fake_location_last_real
        } else {
            R.string.fake_location_real
        },
    )
    val currentLabel = stringResource(R.string.fake_location_current)
    val nodeMark = node?.copy(
        label = stringResource(R.string.fake_location_node_label, node.label),
    )
    // The marks are listed in the order real, node, fake, and any missing one is dropped.
    val marks = listOfNotNull(
        real?.let { LocationMark(it, realLabel, LocationMarkKind.REAL) },
        nodeMark,
        activeCoordinates?.let { LocationMark(it, currentLabel, LocationMarkKind.FAKE) },
    )
    // Start is never enabled while starting. When unsubscribed it is always enabled, so the tap
    // can reach onSubscriptionRequired. Otherwise it needs setup done, a selection, a valid centre
    // and a point different from the active one. For example, with the fake active at (29.76,
    // -95.37) and the camera still there it is disabled; panning away enables it, labelled as an
    // update.
    val start = !starting && (!subscribed || (selected && hasSelection && center.valid && center != activeCoordinates))
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.mock_location_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            stringResource(R.string.fake_location_map_help),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Any camera move to a different point counts as a selection; a zoom-only change keeps the
        // same point and does not. Picking a point, like the chips and the sheet below, raises the
        // zoom to at least 5 but never zooms out.
        WorldLocationMap(
            atlas = atlas,
            settledCamera = fakeCamera,
            marks = marks,
            onCamera = { next ->
                if (next.point != center) hasSelection = true
                latitude = next.point.latitude
                longitude = next.point.longitude
                zoom = next.zoom
            },
            onSelectNode = { point ->
                latitude = point.latitude
                longitude = point.longitude
                zoom = maxOf(zoom, 5f)
                hasSelection = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(344.dp),
        )
        Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.fake_location_selection),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Coordinates appear only once something is marked. They are forced left to
                    // right so signs and separators keep their order in RTL locales, while the
                    // hint text follows its own content direction.
                    Text(
                        if (hasSelection) {
                            coordinatesText(center)
                        } else {
                            stringResource(R.string.fake_location_pick_hint)
                        },
                        modifier = Modifier.testTag("fake-location-selection"),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            textDirection = if (hasSelection) {
                                TextDirection.Ltr
                            } else {
                                TextDirection.Content
                            },
                        ),
                    )
                }
                TextButton(onClick = { coordinatesVisible = true }) {
                    Text(stringResource(R.string.fake_location_pick_coordinates))
                }
            }
        }
        // If connected but no point could be resolved for the server, a notice replaces the chip.
        if (node != null) {
            AssistChip(
                onClick = {
                    latitude = node.coordinates.latitude
                    longitude = node.coordinates.longitude
                    zoom = maxOf(zoom, 5f)
                    hasSelection = true
                },
                label = {
                    Text(stringResource(R.string.fake_location_use_node, node.label))
                },
                modifier = Modifier.testTag("fake-location-use-node"),
            )
        } else if (connected) {
            Text(
                stringResource(R.string.fake_location_node_unavailable),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The real-location button is offered only before any fake is running or starting. Once
        // faking, the device could not give a real point anyway.
        if (real != null) {
            TextButton(
                onClick = {
                    latitude = real.latitude
                    longitude = real.longitude
                    zoom = maxOf(zoom, 5f)
                    hasSelection = true
                },
            ) { Text(realLabel) }
        } else if (!starting && !ownsFake) {
            if (realUnavailable) {
                Text(
                    stringResource(R.string.fake_location_real_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = onShowReal) {
                Text(stringResource(R.string.fake_location_show_real))
            }
        }
        // The setup card with the settings link appears only while the mock-location selection is
        // not detected.
        if (!selected) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.mock_location_setup),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onSettings) {
                        Text(stringResource(R.string.mock_location_open_settings))
                    }
                    if (settingsFailed) {
                        Text(stringResource(R.string.mock_location_settings_error))
                    }
                }
            }
        }
        Button(
            onClick = { onStart(center) },
            enabled = start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(
                    if (ownsFake) {
                        R.string.fake_location_update
                    } else {
                        R.string.mock_location_start
                    },
                ),
            )
        }
        if (ownsFake) {
            OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mock_location_stop))
            }
        }
        // The status line is a polite live region, so screen readers announce each state change.
        if (state != MockLocationStatus.Off) {
            Text(
                when (state) {
                    MockLocationStatus.Starting -> stringResource(R.string.mock_location_starting)
                    is MockLocationStatus.Active -> stringResource(R.string.mock_location_active)
                    MockLocationStatus.Failed -> stringResource(R.string.mock_location_error)
                    // This branch exists only to keep the when exhaustive; the enclosing if
                    // already excludes Off.
                    MockLocationStatus.Off -> ""
                },
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        Text(
            stringResource(R.string.fake_location_attribution),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The sheet is prefilled only when a selection exists, so the unmarked default centre is never
    // offered as input.
    if (coordinatesVisible) {
        LocationCoordinatesSheet(
            initial = center.takeIf { hasSelection },
            onDismiss = { coordinatesVisible = false },
            onSelect = { point ->
                latitude = point.latitude
                longitude = point.longitude
                zoom = maxOf(zoom, 5f)
                hasSelection = true
                coordinatesVisible = false
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocationCoordinatesSheet(
    initial: MockCoordinates?,
    onDismiss: () -> Unit,
    onSelect: (MockCoordinates) -> Unit,
) {
    // Skipping the partially expanded state opens the sheet fully, keeping both fields and the
    // save button visible.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        LocationCoordinatesForm(initial = initial, onSelect = onSelect)
    }
}

/**
 * The raw field text is kept, and both values are parsed again on every recomposition.
 */
@Composable
internal fun LocationCoordinatesForm(
    initial: MockCoordinates?,
    onSelect: (MockCoordinates) -> Unit,
) {
    var latitude by rememberSaveable { mutableStateOf(initial?.latitude?.toString().orEmpty()) }
    var longitude by rememberSaveable { mutableStateOf(initial?.longitude?.toString().orEmpty()) }
    val parsed = MockCoordinates(
        latitude = parseCoordinate(latitude),
        longitude = parseCoordinate(longitude),
    )
    // Blank fields are not flagged. Unparseable text yields NaN, which is outside any range, so it
    // is flagged just like out-of-range numbers such as a latitude of 91.
    val latitudeInvalid = latitude.isNotBlank() && parsed.latitude !in -90.0..90.0
    val longitudeInvalid = longitude.isNotBlank() && parsed.longitude !in -180.0..180.0
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.fake_location_enter_coordinates),
            style = MaterialTheme.typography.titleLarge,
        )
        // Input is cut to 32 characters on every change.
        CoordinateField(
            value = latitude,
            onValueChange = { latitude = it.take(32) },
            label = R.string.mock_location_latitude,
            invalid = latitudeInvalid,
            imeAction = ImeAction.Next,
        )
        CoordinateField(
            value = longitude,
            onValueChange = { longitude = it.take(32) },
            label = R.string.mock_location_longitude,
            invalid = longitudeInvalid,
            imeAction = ImeAction.Done,
        )
        // Save hands over the parsed pair as it is; enablement depends only on
        // MockCoordinates.valid.
        Button(
            onClick = { onSelect(parsed) },
            enabled = parsed.valid,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.save)) }
    }
}

@Composable
private fun CoordinateField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    invalid: Boolean,
    imeAction: ImeAction,
) {
    // The text style is forced left to right, so typed coordinates read the same in RTL locales.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        isError = invalid,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = imeAction,
        ),
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
    )
}

/**
 * The device's first locale is used, with at most five fraction digits and no grouping. For
 * example, 29.76045 prints as "29.76045" in English and "29,76045" in a locale with a comma
 * decimal separator.
 */
@Composable
private fun coordinatesText(point: MockCoordinates): String {
    val locale = LocalConfiguration.current.locales[0]
    val formatter = NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = 5
        isGroupingUsed = false
    }
    return stringResource(
        R.string.fake_location_coordinate_pair,
        formatter.format(point.latitude),
        formatter.format(point.longitude),
    )
}

private fun parseCoordinate(value: String): Double {
    // Maps locale digits, decimal separators and the Unicode minus sign to ASCII before parsing.
    val normalized = buildString {
        // digitToIntOrNull accepts any Unicode decimal digit, so Arabic-Indic or Persian digits
        // come out as ASCII.
        value.trim().forEach { character ->
            val digit = character.digitToIntOrNull()
            append(
                when {
                    digit != null -> digit.digitToChar()
                    // Both the Arabic decimal separator and a comma become a dot, so "29,76"
                    // parses as 29.76. A grouped value such as "1,234.5" becomes "1.234.5", fails
                    // the pattern and gives NaN.
                    character == '\u066B' || character == ',' -> '.'
                    character == '\u2212' -> '-'
                    else -> character
                },
            )
        }
    }
    return normalized
        .takeIf { it.matches(decimalCoordinate) }
        ?.toDoubleOrNull()
        ?: Double.NaN
}

/**
 * The pattern allows an optional sign with digits and an optional fraction, or a fraction with a
 * leading dot. So "5." and ".5" pass, while "." and an empty string fail.
 */
private val decimalCoordinate = Regex("""[+-]?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)""")

/**
 * The preview shows an active fake point together with real and node marks. The atlas is read from
 * the preview context and becomes null if reading fails.
 */
@Preview(showBackground = true)
@Composable
private fun FakeLocationPreview() {
    val context = LocalContext.current
    val atlas = remember(context) { runCatching { LocationAtlas.read(context) }.getOrNull() }
    SangTheme {
        FakeLocationContent(
            state = MockLocationStatus.Active(MockCoordinates(29.76, -95.37)),
            selected = true,
            atlas = atlas,
            real = MockCoordinates(37.77, -122.42),
            node = LocationMark(MockCoordinates(32.78, -96.8), "Dallas", LocationMarkKind.NODE),
            connected = true,
        )
    }
}

/**
 * The preview shows the coordinate form prefilled, outside of a bottom sheet.
 */
@Preview(showBackground = true)
@Composable
private fun LocationCoordinatesPreview() {
    SangTheme {
        Column(Modifier.padding(bottom = 32.dp), verticalArrangement = Arrangement.Bottom) {
            LocationCoordinatesForm(
                initial = MockCoordinates(29.76045, -95.36980),
                onSelect = {},
            )
        }
    }
}
