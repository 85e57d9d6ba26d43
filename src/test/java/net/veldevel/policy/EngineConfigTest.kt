/*
 * Builds engine configs with EngineConfig.create from sample profiles and policies, parses the
 * result as JSON and checks what each option adds. The profile helper fills the shared server
 * fields, config supplies the fixed remaining arguments, and tagged picks one outbound, endpoint
 * or DNS server by its tag. The tests cover the outbound type each protocol option yields,
 * WireGuard riding a Shadowsocks carrier, the DNS and route rules that policy adds, and input that
 * create must refuse with IllegalArgumentException.
 */
package net.veldevel.policy

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** org.json is Android's, so these run under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class EngineConfigTest {
    private val ss = ShadowsocksOptions("AAAAAAAAAAAAAAAAAAAAAA==")
    private val key = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE="

    /**
     * Every profile shares the same server, port, UUID(1, 2) and WebSocket path /ws, and each
     * protocol option defaults to null; with none set it is the plain WebSocket case that
     * vlessWebSocketOutbound checks.
     */
    private fun profile(
        reality: RealityOptions? = null, hysteria: HysteriaOptions? = null, shadowsocks: ShadowsocksOptions? = null,
        wireguard: WireGuardOptions? = null, dnstunnel: DnsTunnelOptions? = null, soar: SoarOptions? = null,
        dnsEngine: DnsEngineOptions? = null,
    ) = VlessProfile("n", "node.example.com", 443, UUID(1, 2), "node.example.com", "chrome", listOf("http/1.1"),
        "node.example.com", "/ws", reality, hysteria, false, shadowsocks, wireguard, dnstunnel, soar, dnsEngine)

    /**
     * The app map, the flag and a 32-character string stay fixed here; badInputIsRejected shows
     * that a five-character string in that last place makes create throw.
     */
    private fun config(profile: VlessProfile?, policy: Policy = Policy()) =
        JSONObject(EngineConfig.create(profile, policy, mapOf("app" to 10100), true, "p".repeat(32)))

    /** The outbound (or endpoint) tagged [tag]. */
    private fun JSONObject.tagged(tag: String, section: String = "outbounds"): JSONObject {
        val list = getJSONArray(section)
        // single throws when no entry has the tag or more than one does, so each lookup also
        // checks that the tag is unique within that section.
        return (0 until list.length()).map(list::getJSONObject).single { it.getString("tag") == tag }
    }

    @Test fun vlessRealityOutbound() {
        val proxy = config(profile(reality = RealityOptions("pk", "ab12"))).tagged("proxy")
        assertEquals("vless", proxy.getString("type"))
        assertEquals("xtls-rprx-vision", proxy.getString("flow"))
        assertEquals("pk", proxy.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
    }

    @Test fun vlessWebSocketOutbound() {
        val proxy = config(profile()).tagged("proxy")
        assertEquals("vless", proxy.getString("type"))
        assertEquals("/ws", proxy.getJSONObject("transport").getString("path"))
    }

    @Test fun hysteriaOutbound() {
        val proxy = config(profile(hysteria = HysteriaOptions("0a".repeat(32), "obfs"))).tagged("proxy")
        assertEquals("hysteria2", proxy.getString("type"))
        assertEquals("salamander", proxy.getJSONObject("obfs").getString("type"))
    }

    @Test fun shadowsocksOutbound() {
        val proxy = config(profile(shadowsocks = ss)).tagged("proxy")
        assertEquals("shadowsocks", proxy.getString("type"))
        // The password is not copied from the options but derived from the profile's UUID, so it
        // must equal what ss.password gives for UUID(1, 2).
        assertEquals(ss.password(UUID(1, 2)), proxy.getString("password"))
    }

    @Test fun wireGuardEndpointOverShadowsocksCarrier() {
        val wg = WireGuardOptions(key, key, key, "10.7.0.2", "10.0.0.1", 51820, 1280)
        val json = config(profile(shadowsocks = ss, wireguard = wg))
        // WireGuard goes under endpoints rather than outbounds, and its detour names the carrier
        // outbound, which must itself be the profile's Shadowsocks outbound.
        val endpoint = json.tagged("proxy", "endpoints")
        assertEquals("wireguard", endpoint.getString("type"))
        assertEquals(EngineConfig.CARRIER, endpoint.getString("detour"))
        assertEquals("shadowsocks", json.tagged(EngineConfig.CARRIER).getString("type"))
    }

    @Test fun dnsTunnelSoarAndDnsEngineOutbounds() {
        val dnstt = config(profile(shadowsocks = ss, dnstunnel = DnsTunnelOptions("k", listOf("1.1.1.1")))).tagged("proxy")
        assertEquals("sang-dnstt", dnstt.getString("plugin"))
        val soar = config(profile(soar = SoarOptions("00".repeat(32), emptyList(), null))).tagged("proxy")
        assertEquals("soar", soar.getString("type"))
        val engine = config(profile(dnsEngine = DnsEngineOptions("cotten", "ab", listOf("1.1.1.1"), 1))).tagged("proxy")
        assertEquals("sangdns", engine.getString("type"))
    }

    @Test fun safeSearchAddsItsServerAndRule() {
        val dns = config(profile(), Policy(contentFilters = setOf(ContentFilter.SAFE_SEARCH))).getJSONObject("dns")
        assertEquals("https", dns.tagged(SafeSearch.TAG, "servers").getString("type"))
        // This is checked as a substring of the serialised rules, so it passes whatever the rule's
        // other fields or position are.
        assertTrue(dns.getJSONArray("rules").toString().contains("\"server\":\"${SafeSearch.TAG}\""))
    }

    @Test fun wildcardRuleBecomesAnAnchoredRegex() {
        val rules = config(profile(), Policy(domainRules = listOf(DomainRule("*.tracker-farm.io", Route.DIRECT))))
            .getJSONObject("route").getJSONArray("rules")
        val rule = (0 until rules.length()).map(rules::getJSONObject).single { it.has("domain_regex") }
        // The wildcard becomes one or more non-dot labels, each followed by an escaped dot, ahead
        // of the escaped suffix, with both ends anchored; tracker-farm.io alone therefore does not
        // match.
        assertEquals("^([^.]+\\.)+tracker-farm\\.io$", rule.getJSONArray("domain_regex").getString(0))
    }

    @Test fun badInputIsRejected() {
        val wg = WireGuardOptions(key, key, key, "10.7.0.2", "10.0.0.1", 51820, 1280)
        // WireGuard needs its Shadowsocks carrier.
        assertThrows(IllegalArgumentException::class.java) { config(profile(wireguard = wg)) }
        assertThrows(IllegalArgumentException::class.java) {
            EngineConfig.create(profile(), Policy(), mapOf("app" to 1), true, "short")
        }
    }
}
