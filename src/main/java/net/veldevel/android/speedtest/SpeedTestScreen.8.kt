/*
 * Reads speed-test figures from JSON and shows them as locale-formatted, labeled rows in Compose.
 * Numbers are accepted only when finite. Rates get extra fraction digits when they are small, and
 * a rate row also draws a bar scaled against a maximum. Modes and phase strings map to string
 * resources, and any phase not listed falls back to a generic failure text.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.time.Instant
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.min
import net.veldevel.android.R
import net.veldevel.android.SangTheme
import org.json.JSONObject

/**
 * The bar fills mbps divided by maximum, clamped to 0..1. For example, 45 of 100 gives 0.45 and
 * 150 of 100 gives a full bar. The bar appears only when the rate is known, and it uses the
 * primary color only when vpn is true.
 */
@Composable
private fun RateMetric(label: Int,mbps:Double?,vpn:Boolean,maximum:Double){val value=mbps?.let{formattedUnit(it,R.string.speed_test_mbps)};Metric(label,value);if(mbps!=null)LinearProgressIndicator(progress={(mbps/maximum).coerceIn(0.0,1.0).toFloat()},modifier=Modifier.fillMaxWidth(),color=if(vpn)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)}
/**
 * The label takes all spare width, so the value sits at the end of the row. A null value shows the
 * unavailable text. Content text direction lets the value follow its own characters rather than
 * the layout direction.
 */
@Composable
private fun Metric(label:Int,value:String?) = Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){Text(stringResource(label),Modifier.weight(1f));Text(value?:stringResource(R.string.speed_test_unavailable),style=TextStyle(textDirection=TextDirection.Content))}
// Missing or non-numeric values come back as NaN and fail the finite check.
private fun JSONObject?.optNumber(key:String):Double?=this?.optDouble(key)?.takeIf{abs(it)<=Double.MAX_VALUE}
/**
 * A missing nested object gives a null receiver, so optNumber returns null instead of throwing.
 */
private fun JSONObject?.optRate(key:String):Double?=this?.optJSONObject(key).optNumber("Mbps")
// Small rates get enough fraction digits to show their first significant digit, up to six.
fun rateDigits(value:Double):Int=if(value>0&&value<0.1)min(6,ceil(-log10(value)).toInt()+1)else 1
/**
 * Uses the first configured locale. The digit count only caps the fraction, so 12.0 prints as 12.
 */
@Composable
fun speedNumber(value:Double,digits:Int=1):String=NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply{maximumFractionDigits=digits}.format(value)
/**
 * Only Mbps values use rateDigits. For 0.034, -log10 is about 1.47, the ceiling is 2, and adding
 * one gives 3 digits, so it prints as 0.034. Other units keep one digit.
 */
@Composable
fun formattedUnit(value:Double,unit:Int):String=speedNumber(value,if(unit==R.string.speed_test_mbps)rateDigits(value)else 1)+" "+stringResource(unit)
@Composable
private fun date(obj:JSONObject):String?{val locale=LocalConfiguration.current.locales[0]
// A missing "started" key, or a string that is not an ISO-8601 instant, throws, and runCatching
// turns that into null. The format is a medium date with a short time in the configured locale.
return runCatching{DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT,locale).format(Date.from(Instant.parse(obj.getString("started"))))}.getOrNull()}
/**
 * The when covers every SpeedMode, so adding a mode requires a new branch here.
 */
private fun modeLabel(mode:SpeedMode)=when(mode){SpeedMode.QUICK->R.string.speed_test_quick;SpeedMode.STANDARD->R.string.speed_test_standard;SpeedMode.ADVANCED->R.string.speed_test_advanced}
/**
 * The direct route, dial and auth failures share one message. Any unrecognized phase string gets
 * the generic failed text, so a new phase needs its own branch to show specific wording.
 */
private fun phaseLabel(phase:String)=when(phase){"preparing"->R.string.speed_test_preparing;"policy"->R.string.speed_test_policy;"policy_pending"->R.string.speed_test_policy_pending;"ready"->R.string.speed_test_ready;"vpn_starting"->R.string.speed_test_vpn_starting;"routing_rules"->R.string.speed_test_routing_rules;"finding"->R.string.speed_test_finding;"directRouteFailed"->R.string.speed_test_provider_route_failed;"directDialFailed"->R.string.speed_test_provider_route_failed;"providerTLSFailed"->R.string.speed_test_provider_tls_failed;"directAuthFailed"->R.string.speed_test_provider_route_failed;"providerResponseFailed"->R.string.speed_test_provider_response_failed;"latency"->R.string.speed_test_latency;"download"->R.string.speed_test_download;"upload"->R.string.speed_test_upload;"partial"->R.string.speed_test_partial;"no_network"->R.string.speed_test_no_network;"timeout"->R.string.speed_test_timeout;"cancelled"->R.string.speed_test_cancelled;"limited"->R.string.speed_test_limited;"network"->R.string.speed_test_network;"quota"->R.string.speed_test_quota_failed;"organization"->R.string.speed_test_organization;"unreachable"->R.string.speed_test_unreachable;"other_vpn"->R.string.speed_test_other_vpn;"lockdown"->R.string.speed_test_lockdown;"tunnel_unavailable"->R.string.speed_test_tunnel_unavailable;"account_changed"->R.string.speed_test_account_changed;"completed"->R.string.speed_test_completed;else->R.string.speed_test_failed}
@DarkLightPreview
@Composable
private fun SpeedTestPreview() = SangTheme { App() }
