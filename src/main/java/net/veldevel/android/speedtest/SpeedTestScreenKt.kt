/*
 * Renders the details of one speed-test result, held as a JSON object, inside a collapsible
 * column. A toggle button flips a shared boolean state. Only while that state is true are the
 * metric rows built from the object's fields, in a fixed order. A missing field still produces its
 * row, with null passed to Metric as the value.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.veldevel.android.R
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.policy.WayIn
import org.json.JSONObject

// Column of speed-test details: a toggle button and, when expanded, the metric rows.
@Composable
private fun ColumnScope.SpeedTestContent(state: MutableState<Boolean>, result: JSONObject) {
	Column(
		modifier = Modifier.padding(all = 16.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		// Toggling reads and writes the caller-owned state, so the expansion flag lives outside
		// this composable.
		TextButton(onClick = { setExpanded(state, !isExpanded(state)) }) {
			Icon(imageVector = Icons.Filled.Info, contentDescription = null)
		}

		if (isExpanded(state)) {
			result.optJSONObject("endpoint").let {
				// An empty Provider becomes null, and so does any value when the endpoint object
				// is missing.
				Metric(R.string.speed_test_provider, it?.optString("Provider")?.ifEmpty { null })

				// When Location is empty, the endpoint's ID is shown instead.
				Metric(R.string.speed_test_endpoint, it?.optString("Location")?.ifEmpty { it?.optString("ID") })
			}
			Metric(R.string.speed_test_date, date(result))
			Metric(R.string.speed_test_server, result.optString("server").ifEmpty { null })
			// The protocol text is matched against WayIn entry names ignoring case, so lowercase
			// text still finds an uppercase name. Blank or unmatched text yields null.
			Metric(
				R.string.speed_test_protocol,
				result.optString("protocol").takeIf { it.isNotBlank() }
					?.let { protocol -> WayIn.entries.find { it.name.equals(other = protocol, ignoreCase = true) } }
					?.let { stringResource(ConnectionMethod.of(it).title) }
			)
			// The raw payload is divided by 1,000,000 and labelled in MB, so 5,000,000 shows as 5.
			result.optNumber("payload").also {
				if (it != null) Metric(R.string.speed_test_data, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_mb))
				else Metric(R.string.speed_test_data, null)
			}
			// The duration is divided by 1,000,000,000 and labelled in seconds, so 2,500,000,000
			// shows as 2.5.
			result.optNumber("duration").also {
				if (it != null) Metric(R.string.speed_test_duration, formattedUnit(it / (1000.0 * 1000.0 * 1000.0), R.string.speed_test_seconds))
				else Metric(R.string.speed_test_duration, null)
			}
			// Load values, like the connection timings below, are divided by 1,000,000 and
			// labelled in ms.
			result.optNumber("downloadLoad").also {
				if (it != null) Metric(R.string.speed_test_download_load, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
				else Metric(R.string.speed_test_download_load, null)
			}
			result.optNumber("uploadLoad").also {
				if (it != null) Metric(R.string.speed_test_upload_load, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
				else Metric(R.string.speed_test_upload_load, null)
			}
			// The DNS, TCP and TLS timings are read from the nested connection object.
			result.optJSONObject("connection").also { connection ->
				connection.optNumber("DNS").also {
					if (it != null) Metric(R.string.speed_test_dns, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_dns, null)
				}
				connection.optNumber("TCP").also {
					if (it != null) Metric(R.string.speed_test_tcp, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_tcp, null)
				}
				connection.optNumber("TLS").also {
					if (it != null) Metric(R.string.speed_test_tls, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_tls, null)
				}
			}
			// The loss row is always shown without a value.
			Metric(R.string.speed_test_loss, null)

			// The reason line appears only when the reason text is not blank, and its label comes
			// from phaseLabel.
			result.optString("reason").also {
				if (it.isNotBlank()) Text(stringResource(phaseLabel(it)))
			}
		}
	}
}
