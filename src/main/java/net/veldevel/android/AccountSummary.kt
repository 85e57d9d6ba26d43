/*
 * Renders an account's status as a sequence of composables: an optional name, the formatted
 * balance, quota text with an animated progress bar, then seats, plan expiry and an eligibility
 * error, each shown only when its data is present.
 */
package net.veldevel.android

import android.text.format.Formatter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

import net.veldevel.android.account.AccountUser

// Shared account-status block: balance, quota bar, seats, expiry and eligibility.
@Composable
fun AccountSummary(user: AccountUser, showName: Boolean = true) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val numbers = NumberFormat.getIntegerInstance(locale)
    if (showName) {
        // Falls back to the username when the nickname is blank, meaning empty or whitespace only.
        Text(
            user.nickname.ifBlank { user.username },
            style = MaterialTheme.typography.titleMedium,
        )
    }
    Text(
        stringResource(R.string.sang_balance, numbers.format(user.sang)),
        color = MaterialTheme.colorScheme.primary,
    )
    Text(
        stringResource(
            R.string.quota_usage,
            Formatter.formatFileSize(context, user.used),
            Formatter.formatFileSize(context, user.quota),
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The fraction of quota used is clamped to 0..1, and a zero or negative quota gives an empty
    // bar instead of dividing by zero. For example, 750 of 1000 gives 0.75, and 1500 of 1000 shows
    // a full bar.
    val progress = if (user.quota > 0) (user.used.toDouble() / user.quota).toFloat().coerceIn(0f, 1f) else 0f
    val animated = animatedProgress(progress)
    LinearProgressIndicator(
        progress = { animated },
        modifier = Modifier.fillMaxWidth(),
    )
    user.seats?.let {
        // The seat count both selects the plural form and fills its placeholder.
        Text(pluralStringResource(R.plurals.seats_limit, it, it), style = MaterialTheme.typography.bodySmall)
    }
    // expiresAt is in seconds, so it is multiplied by 1000 for Date's milliseconds. A value of 0
    // or less hides the line.
    if (user.expiresAt > 0) {
        Text(
            stringResource(
                R.string.plan_expiry,
                DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(user.expiresAt * 1000)),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (!user.eligible) {
        Text(
            stringResource(user.accessErrorResource()),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
