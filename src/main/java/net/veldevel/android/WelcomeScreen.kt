/*
 * Shows a first-run introduction as a horizontal pager of seven slides and calls back when the
 * user finishes or skips. WelcomeScreen owns the pager state and passes each page its slide data,
 * whether it is current, and a signed distance from the settled page. SlideContent uses that
 * distance to fade, shrink and shift off-centre pages, and replays its reveal animations each time
 * the page becomes current. Illustration draws each page's hero artwork from the reveal progress
 * and a shared breathing pulse, through the small span, trimmed, polyline, p and dialPoint
 * helpers. The slide's position in Slides decides which drawing Illustration picks.
 */
package net.veldevel.android

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * One icon-and-text row on a slide; the text resource also becomes the row's accessibility
 * description.
 */
private data class Feature(@param:StringRes val text: Int, @param:DrawableRes val icon: Int)

/**
 * Content of one slide; note, when set, is shown as small text below the feature rows and fades in
 * with the last row.
 */
private data class Slide(
    @param:StringRes val title: Int,
    @param:StringRes val tagline: Int,
    val features: List<Feature>,
    @param:StringRes val note: Int? = null,
)

/**
 * Order matters: Illustration chooses its drawing by list position, so 0 is the logo, 1 split, 2
 * block, 3 pay, 5 speed, 6 fake location, and 4 (and any other index) the privacy shield.
 */
private val Slides = listOf(
    Slide(
        R.string.welcome_title,
        R.string.welcome_motto,
        listOf(
            Feature(R.string.welcome_f_server, R.drawable.ic_welcome_server),
            Feature(R.string.welcome_f_encrypted, R.drawable.ic_welcome_lock),
        ),
    ),
    Slide(
        R.string.welcome_split_title,
        R.string.welcome_split_tagline,
        listOf(
            Feature(R.string.welcome_f_apps, R.drawable.ic_apps),
            Feature(R.string.welcome_f_ips, R.drawable.ic_network),
            Feature(R.string.welcome_f_domains, R.drawable.ic_globe),
        ),
    ),
    Slide(
        R.string.welcome_block_title,
        R.string.welcome_block_tagline,
        listOf(
            Feature(R.string.welcome_f_ads, R.drawable.ic_welcome_adblock),
            Feature(R.string.welcome_f_trackers, R.drawable.ic_welcome_tracker),
            Feature(R.string.welcome_f_filters, R.drawable.ic_content_shield),
        ),
    ),
    Slide(
        R.string.welcome_pay_title,
        R.string.welcome_pay_tagline,
        listOf(
            Feature(R.string.welcome_f_crypto, R.drawable.ic_welcome_wallet),
            Feature(R.string.welcome_f_codes, R.drawable.ic_welcome_ticket),
        ),
    ),
    Slide(
        R.string.welcome_privacy_title,
        R.string.welcome_privacy_tagline,
        listOf(
            Feature(R.string.welcome_f_no_logs, R.drawable.ic_welcome_nologs),
            Feature(R.string.welcome_f_no_ads, R.drawable.ic_welcome_noads),
        ),
        note = R.string.welcome_privacy_note,
    ),
    Slide(
        R.string.speed_test_title,
        R.string.welcome_speed_tagline,
        listOf(
            Feature(R.string.welcome_speed_measure, R.drawable.ic_speed_test),
            Feature(R.string.welcome_speed_compare, R.drawable.ic_split),
        ),
    ),
    Slide(
        R.string.mock_location_title,
        R.string.welcome_fake_location_tagline,
        listOf(
            Feature(R.string.welcome_fake_location_map, R.drawable.ic_globe),
            Feature(R.string.welcome_fake_location_node, R.drawable.ic_welcome_server),
        ),
        note = R.string.welcome_fake_location_setup,
    ),
)

private val Soft = Color(0xFF456CBA) // muted blue: rings, shapes, idle dots
private val Light = Color(0xFF8CB4FF) // lighter blue: selected dot, tagline, highlights

/** Welcome flow: a pager of intro slides, then [onFinish]. */
@Composable
fun WelcomeScreen(onFinish: () -> Unit) {
    // The page count lambda reads Slides.size, so adding a slide adds a page with no other change
    // here.
    val pager = rememberPagerState(pageCount = { Slides.size })
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the settled page, and it drives the Skip visibility,
    // the main button's label and what the main button does.
    val isLast = pager.currentPage == Slides.lastIndex

    // ink is also the colour Illustration uses to punch shapes out of its drawings, so the artwork
    // blends into this background.
    Surface(modifier = Modifier.fillMaxSize(), color = ink, contentColor = MaterialTheme.colorScheme.onSurface) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
        ) {
            // Top row: Skip, hidden on the last slide.
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pushes Skip to the end of the row.
                Spacer(Modifier.weight(1f))
                // Skip calls onFinish directly, the same exit as Start on the last slide.
                if (!isLast) {
                    TextButton(onClick = onFinish) { Text(stringResource(R.string.welcome_skip)) }
                }
            }

            // The offset passed on is currentPage minus page plus the drag fraction: 0 for the
            // settled page, about -1 for the next page, and for example -0.7 when the user has
            // dragged 30% toward that next page.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                SlideContent(page, Slides[page], pager.currentPage == page, pager.currentPage - page + pager.currentPageOffsetFraction)
            }

            // Page indicators — the active one widens into a pill.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per slide; each dot keeps its own width and colour animation state.
                repeat(Slides.size) { i ->
                    val selected = pager.currentPage == i
                    // The selected dot grows from 8 dp to 28 dp over 260 ms; with its fixed 8 dp
                    // height and circle clip, that gives a pill shape.
                    val width by animateDpAsState(
                        if (selected) 28.dp else 8.dp,
                        tween(260),
                        label = "dot",
                    )
                    val color by animateColorAsState(
                        if (selected) Light else Soft.copy(alpha = 0.55f),
                        tween(260), label = "dotColor",
                    )
                    // Clip comes before background so the colour is painted inside the rounded
                    // shape.
                    Box(
                        Modifier.padding(horizontal = 4.dp).height(8.dp).width(width).clip(CircleShape).background(color),
                    )
                }
            }

            // Navigation row: an optional Back button and the main Next/Start button share the
            // width equally.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No Back on the first page; Next then takes the whole row because it is the only
                // weighted child.
                if (pager.currentPage > 0) {
                    OutlinedButton(
                        onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } },
                        modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    ) { Text(stringResource(R.string.welcome_back)) }
                }
                // The launched scroll moves one page from the page current at click time; on the
                // last page the click calls onFinish instead.
                Button(
                    onClick = {
                        if (isLast) onFinish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .testTag("welcome-next"),
                ) {
                    // The label switches to Start on the last page, matching the onFinish branch
                    // of onClick above.
                    Text(
                        if (isLast) stringResource(R.string.welcome_start) else stringResource(R.string.welcome_next),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one slide: the hero rings and artwork, title, tagline, feature rows and optional note,
 * all driven by a 0..1 progress value, one stagger value per row and the pager offset.
 */
@Composable
private fun SlideContent(index: Int, slide: Slide, current: Boolean, offset: Float) {
    // In inspection mode (previews) the animations start at their final value.
    val previewing = LocalInspectionMode.current
    // Starting at 1 in previews means a slide that never becomes current still shows in full,
    // which the standalone previews depend on.
    val initialProgress = if (previewing) 1f else 0f
    // Master reveal progress for the hero, title and tagline; remembered per page so it survives
    // recomposition.
    val progress = remember { Animatable(initialProgress) }
    // One Animatable per feature row, indexed like slide.features, so rowProgress[i] below always
    // exists.
    val rowProgress = remember { slide.features.map { Animatable(initialProgress) } }
    // Keyed on current, so leaving a page cancels its running animations and coming back restarts
    // the reveal from zero.
    LaunchedEffect(current) {
        if (current) {
            // Snapping to 0 first replays the entrance on every revisit instead of leaving it at
            // the end state from last time.
            progress.snapTo(0f)
            rowProgress.forEach { it.snapTo(0f) }
            // Launched as a child so the row animations below start at the same time instead of
            // waiting for this 1200 ms tween.
            launch {
                progress.animateTo(1f, tween(1200, easing = FastOutSlowInEasing))
            }
            rowProgress.forEachIndexed { i, anim ->
                launch {
                    // Rows begin 500 ms, 660 ms, 820 ms… after the slide becomes current; with 460
                    // ms each, the third row finishes at 1280 ms, just after the master reveal.
                    delay(500L + i * 160L)
                    anim.animateTo(1f, tween(460, easing = FastOutSlowInEasing))
                }
            }
        }
    }
    // Shared 0→1→0 breathing value, 2400 ms each way, used by the hero ring, the logo and several
    // drawings.
    val pulse by rememberInfiniteTransition(label = "breathing").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // How far the page is from centre, clamped to 0..1 so pages further away look the same as an
    // adjacent one.
    val dim = abs(offset).coerceIn(0f, 1f)

    // BoxWithConstraints exposes maxHeight, which picks the illustration size below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val scrollState = rememberScrollState()
        // Smaller illustration on short viewports.
        val illoSize = if (this@BoxWithConstraints.maxHeight < 560.dp) 172.dp else 248.dp
        Column(
            Modifier
                .fillMaxSize()
                // Let the content scroll vertically whenever it would otherwise
                // be clipped, so everything's reachable regardless of screen size.
                .verticalScroll(scrollState)
                .testTag("welcome-slide-$index")
                .padding(vertical = 16.dp)
                .graphicsLayer {
                    // At dim 0.5: alpha 0.575 and scale 0.95; a fully off-centre page keeps 15%
                    // opacity and 90% scale.
                    alpha = 1f - 0.85f * dim
                    val s = 1f - dim * 0.1f
                    scaleX = s
                    scaleY = s
                    // Shifts the content 22% of its width with the offset, so it moves at a
                    // different rate from the pager's own scroll.
                    translationX = offset * size.width * 0.22f
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // ── Hero: outer ring → inner ring → illustration ───────────────────
            Box(
                Modifier.size(illoSize).graphicsLayer {
                    // Tilts the hero up to 14° as the page moves away, opposite in sign to the
                    // offset.
                    rotationZ = offset * -14f
                    // The hero grows from 88% to full size with progress; the ring's alpha
                    // breathes between 0.1 and 0.2 with the pulse.
                    val s = 0.88f + 0.12f * progress.value
                    scaleX = s
                    scaleY = s
                }.clip(CircleShape).background(Soft.copy(alpha = 0.1f + 0.1f * pulse)),
                contentAlignment = Alignment.Center,
            ) {
                // Inner ring at 79% of the hero, with the artwork at 55%; on a tall viewport that
                // is about 196 dp and 136 dp.
                Box(
                    Modifier.size(illoSize * 0.79f).clip(CircleShape).background(Soft.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // progress.value is read while composing, so the artwork recomposes every
                    // animation frame.
                    Illustration(
                        index, progress.value, pulse,
                        Modifier.size(illoSize * 0.55f).testTag("welcome-icon-$index"),
                    )
                }
            }

            Spacer(Modifier.height(32.dp))

            // ── Title ─────────────────────────────────────────────────────────
            Text(
                text = stringResource(slide.title),
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer {
                    // Doubling progress makes the title fully opaque halfway through the reveal
                    // while it keeps sliding up the last part of its 18 dp.
                    alpha = (progress.value * 2f).coerceIn(0f, 1f)
                    translationY = (1f - progress.value) * 18.dp.toPx()
                },
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(slide.tagline),
                style = MaterialTheme.typography.titleLarge,
                color = Light,
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer {
                    // Starts fading in only after progress passes 0.15 and is opaque at 0.65, so
                    // the tagline trails the title.
                    alpha = ((progress.value - 0.15f) * 2f).coerceIn(0f, 1f)
                    translationY = (1f - progress.value) * 14.dp.toPx()
                },
            )

            Spacer(Modifier.height(28.dp))

            // ── Feature rows — each fades + slides up with its own stagger ────
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Row i uses rowProgress[i], whose length was set from this same feature list when
                // the page was first composed.
                slide.features.forEachIndexed { i, feature ->
                    val text = stringResource(feature.text)
                    val rowAnim = rowProgress[i]
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                // Each row fades from 0 to 1 while rising from 22 dp below its
                                // place.
                                alpha = rowAnim.value
                                translationY = (1f - rowAnim.value) * 22.dp.toPx()
                            }
                            .clip(RoundedCornerShape(16.dp))
                            .background(panel)
                            .padding(horizontal = 16.dp, vertical = 15.dp)
                            .testTag("welcome-feature-$index-$i")
                            .semantics { contentDescription = text },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(Light.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(feature.icon),
                                contentDescription = null,
                                tint = Light,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        Text(
                            text = text,
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
            // No spacer or text is added when a slide has no note.
            slide.note?.let { note ->
                Spacer(Modifier.height(14.dp))
                // The note's alpha follows the last row's progress, or stays 1 if the slide has no
                // feature rows.
                Text(
                    text = stringResource(note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.graphicsLayer { alpha = rowProgress.lastOrNull()?.value ?: 1f },
                )
            }
        }
    }
}

// ── Animation helpers ──────────────────────────────────────────────────────────

/** Ease-out 0..1 progress of [p] through the window [lo, hi]. */
private fun span(p: Float, lo: Float, hi: Float): Float {
    // Maps p linearly into the window, clamped so values before lo give 0 and after hi give 1; hi
    // must be greater than lo.
    val t = ((p - lo) / (hi - lo)).coerceIn(0f, 1f)
    val inv = 1f - t
    // 1-(1-t)² eases out; p=0.5 in the window [0, 0.7] gives t≈0.714 and returns about 0.918.
    return 1f - inv * inv
}

/** Draws the first [frac] (0..1) of [path] as it grows along its length — a hand-drawn reveal. */
private fun DrawScope.trimmed(path: Path, frac: Float, color: Color, stroke: Stroke) {
    // Nothing is drawn until the reveal starts, so no zero-length segment is requested.
    if (frac <= 0f) return
    // Measures the path as given, without forced closing, so frac is a share of its drawn length.
    val measure = PathMeasure().apply { setPath(path, false) }
    val part = Path()
    // Copies the first frac of the length into part, starting with a move to its first point.
    measure.getSegment(0f, measure.length * frac, part, true)
    drawPath(part, color, style = stroke)
}

/**
 * Draws the slide's hero artwork for its position in Slides; everything but the first slide is
 * drawn on a Canvas in a 100×100 unit grid.
 */
@Composable
private fun Illustration(index: Int, progress: Float, pulse: Float, modifier: Modifier = Modifier) {
    // The first slide shows a drawable instead of a drawing and returns early, so the Canvas below
    // handles only indices 1 and up.
    if (index == 0) {
        // The logo scales up and straightens as it enters, then breathes with the pulse.
        Box(modifier, contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(R.drawable.ic_stone),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // Scale eases in from 70% over the first 70% of progress, then is multiplied
                    // by up to 3.5% more with the pulse.
                    val enter = span(progress, 0f, 0.7f)
                    val scale = (0.7f + enter * 0.3f) * (1f + 0.035f * pulse)
                    scaleX = scale
                    scaleY = scale
                    // Starts turned -18° and eases back to upright by progress 0.8.
                    rotationZ = (1f - span(progress, 0f, 0.8f)) * -18f
                    // Rises up to 4 dp at the top of each breath.
                    translationY = -4.dp.toPx() * pulse
                },
                tint = Color.Unspecified,
            )
        }
        // Ends here so the logo slide never reaches the Canvas.
        return
    }
    Canvas(modifier) {
        // One grid unit is 1/100 of the shorter side, so every coordinate below stays proportional
        // and centred in a square.
        val u = size.minDimension / 100f
        // Six units is the shared stroke width; a 136 dp canvas gives about 8 dp.
        val sw = 6f * u
        val bold = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Each branch reads progress through span windows, so parts appear in sequence during the
        // same 1200 ms reveal.
        when (index) {
            1 -> { // SPLIT — one line draws in, then forks into two branches.
                // The trunk ends where both branches begin, at (48, 50), so the three strokes join
                // into one fork.
                val trunk = polyline(u, 25f to 50f, 48f to 50f)
                val upper = polyline(u, 48f to 50f, 48f to 25f, 75f to 25f)
                val lower = polyline(u, 48f to 50f, 48f to 75f, 75f to 75f)
                trimmed(trunk, span(progress, 0.0f, 0.3f), Light, bold)
                trimmed(upper, span(progress, 0.25f, 0.65f), Light, bold)
                trimmed(lower, span(progress, 0.35f, 0.75f), Light, bold)
                // Each square's alpha and growth follow the stroke it sits at: the left one with
                // the trunk, then the upper and lower ones after their branches.
                listOf(
                    Triple(12f, 38f, span(progress, 0.0f, 0.3f)),
                    Triple(67f, 13f, span(progress, 0.6f, 0.9f)),
                    Triple(67f, 63f, span(progress, 0.7f, 1f)),
                ).forEach { (x, y, a) ->
                    val side = 24f * u * (0.5f + 0.5f * a)
                    // The square grows from 12 to 24 units; the inset keeps it centred in its
                    // 24-unit cell, for example 6 units at a=0.
                    val inset = (24f * u - side) / 2f
                    // The corner radius stays 8 units, so small squares look rounder than
                    // full-size ones.
                    drawRoundRect(Soft.copy(alpha = a), Offset(x * u + inset, y * u + inset), Size(side, side), CornerRadius(8f * u))
                }
            }
            2 -> { // BLOCK — a card grows in, then a struck-through circle draws over it.
                // The card's width and height both grow from zero about the grid centre over the
                // first 45% of progress.
                val fade = span(progress, 0f, 0.45f)
                val w = 72f * u * fade
                val h = 48f * u * fade
                drawRoundRect(Soft, Offset(50f * u - w / 2f, 50f * u - h / 2f), Size(w, h), CornerRadius(10f * u))
                // The two text bars appear only once the card is past 60% of its size, about 43×29
                // units.
                if (fade > 0.6f) {
                    drawRoundRect(Light.copy(alpha = 0.9f), Offset(24f * u, 36f * u), Size(30f * u, sw), CornerRadius(3f * u))
                    drawRoundRect(Light.copy(alpha = 0.6f), Offset(24f * u, 50f * u), Size(44f * u, sw), CornerRadius(3f * u))
                }
                // The badge grows from progress 0.35 to 0.7 into a 20-unit radius at (66, 66).
                val badge = span(progress, 0.35f, 0.7f)
                val dr = 20f * u * badge
                // Filling with ink first hides the card beneath the badge before its outline is
                // stroked.
                drawCircle(ink, dr, Offset(66f * u, 66f * u))
                drawCircle(Light, dr, Offset(66f * u, 66f * u), style = Stroke(width = 5f * u))
                val slash = Path().apply { moveTo(52f * u, 80f * u); lineTo(80f * u, 52f * u) }
                // The slash draws diagonally across the badge in the last 40% of progress.
                trimmed(slash, span(progress, 0.6f, 1f), Light, Stroke(width = 5f * u, cap = StrokeCap.Round))
            }
            3 -> { // PAY — a card slides in with its stripe and a pulsing dot.
                val slide = span(progress, 0f, 0.6f)
                // The card starts 34 units to the left and reaches its place at progress 0.6 while
                // fading in.
                val shift = (1f - slide) * -34f * u
                drawRoundRect(Soft.copy(alpha = slide), Offset(14f * u + shift, 25f * u), Size(72f * u, 54f * u), CornerRadius(12f * u))
                drawRect(Light.copy(alpha = slide), Offset(14f * u + shift, 38f * u), Size(72f * u, sw))
                // The dot grows from 0.5 to 1 and then swells by up to 8% with the pulse; adding
                // shift keeps it on the card while it slides.
                val tick = span(progress, 0.5f, 1f)
                drawCircle(Light, 12f * u * tick * (1f + 0.08f * pulse), Offset(67f * u + shift, 59f * u))
            }
            5 -> { // SPEED — a dial sweeps and the needle settles.
                // The 240° arc sweeps from 150° (lower left) through the top to 30° (lower right);
                // its 76-unit box at (12, 15) centres it at (50, 53) with a 38-unit radius.
                val sweep = span(progress, 0f, 0.7f)
                val cx = 50f * u; val cy = 53f * u
                drawArc(Light, 150f, 240f * sweep, false, Offset(12f * u, 15f * u), Size(76f * u, 76f * u), style = bold)
                // Five ticks at 150°, 210°, 270°, 330° and 390° reach both ends of the arc.
                repeat(5) {
                    // Tick k fades in while the sweep passes from k/5 to (k+1)/5, so ticks appear
                    // as the arc reaches them.
                    val tick = span(sweep, it / 5f, (it + 1) / 5f)
                    val a = 150f + it * 60f
                    drawLine(
                        Soft.copy(alpha = tick),
                        dialPoint(u, a, 26f), dialPoint(u, a, 31f),
                        strokeWidth = 3f * u, cap = StrokeCap.Round,
                    )
                }
                // The needle fades in from progress 0.24 and turns from 150° to 315°, then wavers
                // up to 5° more with the pulse.
                val needle = span(progress, 0.24f, 1f)
                val a = 150f + 165f * needle + 5f * pulse * needle
                // The line starts at the dial centre, which is the same point as cx, cy and the
                // hub circle drawn next.
                drawLine(Soft.copy(alpha = needle), p(u, 50f, 53f), dialPoint(u, a, 28f), strokeWidth = sw, cap = StrokeCap.Round)
                drawCircle(Light.copy(alpha = needle), 5f * u, Offset(cx, cy))
            }
            6 -> { // FAKE LOCATION — a folded map opens and a pin rises above it.
                val open = span(progress, 0f, 0.55f)
                // The folded map, with its two fold lines.
                val foldedMap = Path().apply {
                    // A zigzag top and bottom edge with vertices at x 36 and 64 give the three
                    // folded panels.
                    moveTo(10f * u, 30f * u); lineTo(36f * u, 22f * u); lineTo(64f * u, 30f * u); lineTo(90f * u, 22f * u)
                    lineTo(90f * u, 75f * u); lineTo(64f * u, 83f * u); lineTo(36f * u, 75f * u); lineTo(10f * u, 83f * u)
                    close()
                }
                // The fill reaches 37% opacity while trimmed traces the outline, both over the
                // first 55% of progress.
                drawPath(foldedMap, Soft.copy(alpha = 0.37f * open))
                trimmed(foldedMap, open, Soft, bold)
                // The fold lines run from the top vertices at x 36 and 64 down to the bottom edge.
                drawLine(Soft.copy(alpha = open), p(u, 36f, 22f), p(u, 36f, 75f), strokeWidth = 3f * u)
                drawLine(Soft.copy(alpha = open), p(u, 64f, 30f), p(u, 64f, 83f), strokeWidth = 3f * u)
                // The ring under the pin's tip.
                val glow = span(progress, 0.72f, 1f)
                // The ring's half-width breathes from 10 to 15 units and it grows fainter as it
                // grows.
                val gr = 10f + 5f * pulse
                // The oval is 2·gr wide and 0.6·gr tall, with its top-left corner set so it stays
                // centred on (52, 66), under the pin's tip.
                drawOval(Light.copy(alpha = glow * 0.35f * (1f - 0.5f * pulse)), p(u, 52f - gr, 66f - gr * 0.3f), Size(2f * gr * u, gr * 0.6f * u), style = Stroke(width = 2f * u))
                // The pin, rising into place, with its centre dot.
                val rise = span(progress, 0.35f, 1f)
                // The pin starts 12 units low and rises into place, then bobs up to 3 units with
                // the pulse.
                val lift = (1f - rise) * 12f + 3f * pulse
                // Three cubic curves run from the tip at (52, 66) up both sides and over the
                // rounded top at y 8, all shifted up by lift.
                val pin = Path().apply {
                    moveTo(52f * u, (66f - lift) * u)
                    cubicTo(44f * u, (56f - lift) * u, 32f * u, (46f - lift) * u, 32f * u, (34f - lift) * u)
                    cubicTo(32f * u, (8f - lift) * u, 72f * u, (8f - lift) * u, 72f * u, (34f - lift) * u)
                    cubicTo(72f * u, (46f - lift) * u, 60f * u, (56f - lift) * u, 52f * u, (66f - lift) * u)
                    close()
                }
                drawPath(pin, Light.copy(alpha = rise))
                // The centre dot is filled with ink, showing as a hole, and rises with the pin.
                drawCircle(ink.copy(alpha = rise), sw, p(u, 52f, 33f - lift))
            }
            else -> { // PRIVACY — a shield fills in, and a check mark draws on.
                // This else branch draws the privacy slide, index 4, and any index without its own
                // case.
                val fill = span(progress, 0f, 0.55f)
                val shield = Path().apply {
                    moveTo(50f * u, 12f * u); lineTo(82f * u, 25f * u); lineTo(82f * u, 48f * u)
                    cubicTo(82f * u, 68f * u, 68f * u, 81f * u, 50f * u, 90f * u)
                    cubicTo(32f * u, 81f * u, 18f * u, 68f * u, 18f * u, 48f * u)
                    lineTo(18f * u, 25f * u); close()
                }
                val scale = 0.55f + 0.45f * fill
                // The scale changes the canvas transform about the grid centre, so the shield and
                // check drawn after it grow from 55% to full size together.
                drawContext.transform.scale(scale, scale, Offset(50f * u, 50f * u))
                drawPath(shield, Soft.copy(alpha = fill))
                // The check mark draws on in the second half of the reveal, after the shield has
                // filled.
                val checkMark = Path().apply { moveTo(34f * u, 50f * u); lineTo(45f * u, 61f * u); lineTo(68f * u, 35f * u) }
                trimmed(checkMark, span(progress, 0.5f, 1f), Light, Stroke(width = 7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/**
 * Joins points in grid units into an open path: the first becomes a move and the rest are straight
 * lines.
 */
private fun DrawScope.polyline(u: Float, vararg points: Pair<Float, Float>): Path =
    Path().apply {
        points.forEachIndexed { i, (x, y) ->
            val x2 = x * u
            val y2 = y * u
            if (i == 0) {
                moveTo(x2, y2)
            } else {
                lineTo(x2, y2)
            }
        }
    }

/**
 * Converts a grid point to pixels.
 */
private fun DrawScope.p(u: Float, x: Float, y: Float) = Offset(x * u, y * u)

/** A point on the speedometer arc: [angleDeg] measured clockwise from the positive x-axis. */
private fun DrawScope.dialPoint(u: Float, angleDeg: Float, r: Float): Offset {
    // With y growing downward on a canvas, larger angles turn clockwise on screen; 270° points
    // straight up from the dial centre at (50, 53).
    val rad = Math.toRadians(angleDeg.toDouble())
    return p(u, 50f + r * cos(rad).toFloat(), 53f + r * sin(rad).toFloat())
}

/**
 * The second preview renders with the fa locale, which exercises the strings and layout in
 * right-to-left.
 */
@Preview(name = "English · dark", showBackground = false)
@Preview(name = "فارسی · RTL", locale = "fa", showBackground = false)
@Composable
private fun WelcomePreview() {
    // An empty onFinish keeps Skip and Start harmless in the preview.
    SangTheme { WelcomeScreen(onFinish = {}) }
}

/** Speed test slide on its own (inspection mode shows it fully revealed). */
@Preview(name = "Speed Test · dark", showBackground = false)
@Composable
private fun WelcomeSpeedTestPreview() {
    // The slide is found by title, so the preview follows the speed slide even if its position in
    // Slides changes.
    val index = Slides.indexOfFirst { it.title == R.string.speed_test_title }
    // current = false keeps the reveal from restarting, so in inspection mode the progress values
    // stay at 1.
    SangTheme { Surface(color = ink) { SlideContent(index, Slides[index], current = false, offset = 0f) } }
}

/** Fake location slide on its own, without pager offset. */
@Preview(name = "Fake Location · dark", showBackground = false)
@Composable
private fun WelcomeFakeLocationPreview() {
    // Same lookup by title as the speed test preview, with offset 0 so no dimming, scaling or
    // shifting applies.
    val index = Slides.indexOfFirst { it.title == R.string.mock_location_title }
    SangTheme { Surface(color = ink) { SlideContent(index, Slides[index], current = false, offset = 0f) } }
}
