package net.veldevel.android

import android.text.format.Formatter
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.account.EnterpriseMembership
import net.veldevel.android.account.OrgLogoCache
import net.veldevel.android.account.ServerNode
import net.veldevel.android.subscription.TurquoiseAddon

/** The Super Teal accent of the Super badge and the Turquoise card. */
val SuperTeal = Color(0xFF2BB7B0)

/**
 * «Allowances» section: the personal subscription and one card per enterprise
 * membership, as a uniform stack of cards, each showing its usage the same way:
 * a kind pill ([KindChip]), the plan name, an active/inactive pill, a large
 * "x left of y" figure, a rounded progress meter, and a «used / ends» line.
 * Tapping a card calls [onPersonal] or [onEnterprise].
 */
@Composable
fun PlansSection(
    session: AccountSession,
    onPersonal: () -> Unit,
    onEnterprise: () -> Unit,
    enabled: Boolean = true,
    turquoise: TurquoiseAddon? = null,
    onTurquoise: () -> Unit = {},
) {
    val user = session.user
    val ctx = LocalContext.current
    // Remembered per context, so one cache serves every enterprise card instead of a new one on
    // each recomposition.
    val logoCache = remember(ctx) { OrgLogoCache(ctx) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.allowances_title),
            modifier = Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The personal card always comes first, before any enterprise cards.
        PersonalAllowance(user, enabled, onPersonal)
        user.memberships.forEach { membership ->
            key(membership.id) { EnterpriseAllowance(membership, orgServer(session.servers, membership), logoCache, enabled, onEnterprise) }
        }
        // The hint appears only when at least one enterprise card is shown.
        if (user.memberships.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Outlined.Info, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(16.dp).padding(top = 2.dp),
                )
                Text(
                    stringResource(R.string.allowances_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The enterprise server entry of the org, used to fetch its logo for the card.
 *  Only a node that actually carries a logo qualifies — a logo-less node
 *  gives us nothing to fetch, so it must not shadow a sibling node that does. */
private fun orgServer(servers: List<ServerNode>, membership: EnterpriseMembership): ServerNode? =
    servers.firstOrNull { it.isEnterprise && it.org == membership.name && it.orgLogo.isNotEmpty() }

/**
 * The personal allowance card: the remaining traffic with a progress meter. When the
 * account has no quota, a one-line state replaces the figures.
 */
@Composable
private fun PersonalAllowance(
    user: AccountUser,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Overuse shows 0 left rather than a negative size. With quota 5 GB and used 6 GB, remaining
    // is 0.
    val remaining = (user.quota - user.used).coerceAtLeast(0)
    val accent = MaterialTheme.colorScheme.primary
    AllowanceCard(
        kind = stringResource(R.string.allowance_personal),
        kindColor = accent,
        tile = {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_row_user),
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
        name = stringResource(if (user.planId == "custom") R.string.custom_plan_name else R.string.subscription),
        active = user.expiresAt > System.currentTimeMillis() / 1000 && remaining > 0,
        remaining = remaining,
        total = user.quota,
        used = user.used,
        endsAt = user.expiresAt,
        accent = accent,
        glow = accent.copy(alpha = 0.14f),
        enabled = enabled,
        onClick = onClick,
        empty = stringResource(R.string.allowance_none).takeIf { user.quota <= 0 },
    )
}

/**
 * The Turquoise add-on card, drawn in [SuperTeal]. It is active only while the
 * subscription is active and quota remains; with quota but an inactive subscription
 * it notes that the add-on is paused, and without quota it shows a one-line state.
 */
@Composable
fun TurquoiseAllowance(
    user: AccountUser,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // As on the personal card, overuse clamps to 0 left.
    val remaining = (user.turqQuota - user.turqUsed).coerceAtLeast(0)
    AllowanceCard(
        kind = stringResource(R.string.allowance_turquoise_kind),
        kindColor = SuperTeal,
        shine = true,
        tile = {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(SuperTeal.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_server),
                    contentDescription = null,
                    tint = SuperTeal,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
        name = stringResource(R.string.method_turquoise),
        active = user.subscriptionActive && remaining > 0,
        remaining = remaining,
        total = user.turqQuota,
        used = user.turqUsed,
        endsAt = if (user.subscriptionActive) user.expiresAt else 0,
        accent = SuperTeal,
        glow = SuperTeal.copy(alpha = 0.12f),
        enabled = enabled,
        onClick = onClick,
        note = stringResource(R.string.allowance_turquoise_paused)
            .takeIf { user.turqQuota > 0 && !user.subscriptionActive },
        empty = stringResource(R.string.allowance_turquoise_none).takeIf { user.turqQuota <= 0 },
    )
}

/**
 * One enterprise membership, drawn in gold with the org's own logo where the server
 * advertises one (falling back to the stock gold node glyph). A membership with a
 * flat quota shows it like the personal card; a pool-only one shows the shared pool
 * figure. The shared pool, where the membership has its own quota, renders as a
 * secondary meter inside the card.
 */
@Composable
private fun EnterpriseAllowance(
    membership: EnterpriseMembership,
    server: ServerNode?,
    logoCache: OrgLogoCache,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val gold = enterpriseGold()
    val container = enterpriseContainer()
    // The org's logo, loaded off the main thread from the node that advertises it.
    val logoUrl = server?.orgLogo
    // Keyed on the URL, so loading restarts only when the advertised logo changes. Until it
    // resolves, and whenever server is null, the value stays null and the stock glyph shows.
    val logo by produceState<ImageBitmap?>(null, logoUrl) {
        // The logo loads on the IO dispatcher, keeping its work off the main thread. The result is
        // assigned back to the state once it finishes.
        value = server?.let { withContext(Dispatchers.IO) { loadOrgLogo(logoCache, it) } }
    }
    // A non-null quota means the membership has its own allowance. Without one, the card's main
    // figure falls back to the shared pool.
    val hasOwnQuota = membership.quota != null
    val total = membership.quota ?: membership.pool
    AllowanceCard(
        kind = stringResource(R.string.enterprise_badge),
        kindColor = gold,
        shine = true,
        tile = {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (logo != null) Color.White else container),
                contentAlignment = Alignment.Center,
            ) {
                // The logo fades in rather than popping in over the stock glyph.
                Crossfade(targetState = logo, animationSpec = tween(420), label = "orgLogo") { bmp ->
                    if (bmp != null) {
                        // Crop fills the whole 44 dp tile, and the white backdrop behind it shows
                        // only while the logo is present.
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // The glyph is the fallback while no logo has loaded, or when the org has
                        // none.
                        Icon(
                            painter = painterResource(R.drawable.ic_server),
                            contentDescription = null,
                            tint = gold,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            }
        },
        name = membership.name,
        active = membership.active,
        remaining = membership.remaining,
        total = total,
        used = membership.used,
        endsAt = membership.expiresAt,
        accent = gold,
        glow = container.copy(alpha = 0.7f),
        enabled = enabled,
        onClick = onClick,
        note = if (hasOwnQuota) null else stringResource(R.string.enterprise_pool_only),
        border = gold.copy(alpha = 0.3f),
        // The shared pool as a secondary link of the card itself, under the
        // membership's own allowance — only where both exist (a flat quota AND a
        // pool). A pool-only membership keeps its single pool meter in the base
        // card and gets nothing more here.
        extra = {
            if (hasOwnQuota) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = gold.copy(alpha = 0.16f),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.enterprise_shared_pool_label),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Both pool figures use the platform's file-size formatting, matching the
                    // units of the main figure.
                    Text(
                        stringResource(
                            R.string.allowance_of,
                            Formatter.formatFileSize(ctx, membership.poolRemaining),
                            Formatter.formatFileSize(ctx, membership.pool),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Pool consumption is not clamped here; Meter's progress clamp keeps it within the
                // bar.
                Meter(membership.pool - membership.poolRemaining, membership.pool, gold, height = 4.dp)
            }
        },
    )
}

/** Enterprise gold, picked by whether the theme background is dark or light. */
@Composable
private fun enterpriseGold(): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) enterpriseGoldDark else enterpriseGoldLight

/** The gold container band, picked by whether the theme background is dark or light. */
@Composable
private fun enterpriseContainer(): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) enterpriseContainerDark
    else enterpriseContainerLight

@Composable
private fun PlansPreview() {
    SangTheme {
        SuperBadge()
    }
}

/**
 * One uniform allowance card: a tinted backdrop band edged with a colored stroke; the
 * icon [tile], the kind pill and plan name, and the active/inactive pill in the head
 * row; the large "x left of y"; a rounded progress meter; and a «used / ends» line.
 * [accent] colors the meter fill; [glow] tints the band; [extra] is drawn at the end
 * of the card. [note] is appended to the used line; [empty], when non-null, replaces
 * the figure block with a one-line state.
 */
@Composable
private fun AllowanceCard(
    tile: @Composable () -> Unit,
    kind: String,
    kindColor: Color,
    shine: Boolean = false,
    name: String,
    active: Boolean,
    remaining: Long,
    total: Long,
    used: Long,
    endsAt: Long,
    accent: Color,
    glow: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    note: String? = null,
    empty: String? = null,
    border: Color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    val ctx = LocalContext.current
    // The first configured locale is taken, so the date follows the device's preferred language.
    val locale = LocalConfiguration.current.locales.get(0)
    // The meter color is chosen once and used only for the main meter. The pool meter in extra
    // always uses gold.
    val meterColor = when {
        !active -> MaterialTheme.colorScheme.outline
        // The low state is tested in whole numbers, so no division is needed: with total 10 GB and
        // 0.9 GB left, 9 < 10 turns the meter red. The total > 0 guard keeps a zero or negative
        // total out of the low state. An inactive card is checked first, so it stays in the
        // outline color even when it is nearly used up.
        total > 0 && remaining * 10 < total -> MaterialTheme.colorScheme.error  // < 10% left — running low
        else -> accent
    }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(listOf(glow, Color.Transparent)),
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The middle column takes the spare width, which keeps the tile at the start and the
            // status pill at the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                tile()
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    KindChip(kind, kindColor, shine)
                    Text(
                        name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The pill reads the same active flag as the meter color, so an inactive card
                // shows both the outline meter and the error-colored pill.
                Pill(
                    stringResource(if (active) R.string.subscription_active else R.string.subscription_inactive),
                    if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
            // extra sits inside the else branch, so a card showing its empty line draws no extra
            // content either.
            if (empty != null) {
                Text(
                    empty,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    Text(
                        Formatter.formatFileSize(ctx, remaining),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.allowance_left_of, Formatter.formatFileSize(ctx, total)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // The meter takes consumption from remaining, not from used, so it agrees with the
                // large figure. The clamp stops a remaining above total from giving a negative
                // consumption.
                Meter((total - remaining).coerceAtLeast(0), total, meterColor, height = 7.dp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The note joins the used line after a middle dot rather than taking a row of
                    // its own.
                    Text(
                        stringResource(R.string.allowance_used, Formatter.formatFileSize(ctx, used)) +
                            (if (note != null) " · $note" else ""),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    // An endsAt of 0 or less hides the date. The Turquoise card passes 0 while its
                    // subscription is inactive.
                    if (endsAt > 0) Text(
                        stringResource(
                            R.string.allowance_ends,
                            DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                                .format(Date(endsAt * 1000)),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                extra()
            }
        }
    }
}

/** A rounded progress bar showing [consumed] of [total], animated toward its value.
 *  A zero [total] shows an empty bar. */
@Composable
private fun Meter(consumed: Long, total: Long, color: Color, height: Dp) {
    val progress = animatedProgress(
        if (total > 0) (consumed.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f,
    )
    // A zero gap and a no-op stop indicator draw one continuous rounded bar, with no split between
    // fill and track and no end dot.
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth().height(height),
        color = color,
        trackColor = color.copy(alpha = 0.18f),
        strokeCap = StrokeCap.Round,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}

/** A small upper-case pill naming an allowance's kind, optionally with a sweeping shine. */
@Composable
private fun KindChip(label: String, color: Color, shine: Boolean, modifier: Modifier = Modifier) {
    // Modifier order matters here. Clip comes first so the background and shine stay inside the
    // rounded pill. The border follows the shine so it is drawn over it. Padding comes last, so it
    // spaces the text within the pill.
    Text(
        text = label.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .then(if (shine) Modifier.sweepEvery(color = color) else Modifier)
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 1.dp),
    )
}

/** The Super pill: a shining kind chip in [SuperTeal]. */
@Composable
fun SuperBadge(modifier: Modifier = Modifier) {
    // The Super badge always shines, unlike chips whose shine is passed in.
    KindChip(stringResource(R.string.super_badge), SuperTeal, true, modifier)
}
