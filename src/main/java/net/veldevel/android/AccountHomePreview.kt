/*
 * Renders HomeScreen in the Compose preview inside SangTheme and a Surface, using a fixed
 * signed-in session that holds one selected server profile.
 */
package net.veldevel.android

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountUser
import net.veldevel.android.account.ServerNode

@Preview
@Composable
private fun AccountHomePreview() {
	// The session expiry is Long.MAX_VALUE, the largest Long, so it lies far beyond any real epoch
	// time, and selectedProfileId matches the id of the only profile.
	val session =
		AccountSession(
			deviceToken = "",
			expiresAtEpochSeconds = Long.MAX_VALUE,
			user =
				AccountUser(
					username = "preview",
					visibleAccountName = "preview",
					plan = "",
					expiresAtEpochSeconds = 40,
					dataLimitBytes = 10_000_000_000,
					dataUsedBytes = 2_000_000_000,
					dataRemainingBytes = 1_900_000_000,
				),
			profiles =
				listOf(
					ServerNode(
						id = "dallas-1",
						name = "Dallas",
						host = "203.0.113.10",
						port = 443,
						isPrimary = true,
					),
				),
			selectedProfileId = "dallas-1",
		)
	SangTheme {
		Surface {
			val state = AppState(
				vpnActive = false,
				session = session,
			)
			// The null argument and the three empty lambdas mean that any callback HomeScreen
			// invokes here does nothing.
			HomeScreen(state, null, {}, {}, {})
		}
	}
}
