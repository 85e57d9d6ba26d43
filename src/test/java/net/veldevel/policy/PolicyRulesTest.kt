/*
 * Exercises the policy helpers with fixed inputs and exact expected results: Cidr and DomainName
 * parsing and matching, blocking through PolicyEvaluator, gap tracking in ContinuityLog over a
 * map-backed store, and LinkOrder ranking of profiles. The worked values pin down boundaries such
 * as prefix limits, the retry window and the threshold at which Reality is preferred.
 */
package net.veldevel.policy

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyRulesTest {
    @Test fun cidrParsesAndMasksHostBits() {
        val v4 = Cidr.parse("10.1.2.3/8")
        assertEquals("10.0.0.0/8", v4.toString())
        assertTrue(v4.contains("10.255.0.1"))
        assertFalse(v4.contains("11.0.0.1"))
        // An address with no prefix is a single host, which is /32 for IPv4.
        assertEquals(32, Cidr.parse("192.168.1.1").prefix)
        assertTrue(Cidr.parse("fd00::1/64").contains("fd00::ffff"))
    }

    @Test fun malformedCidrIsRefused() {
        // In order, these are: a prefix above 32, an octet above 255, only three octets, a
        // non-numeric prefix, two prefixes, a host name, a non-hex IPv6 group, and three IPv6
        // groups with no ::.
        listOf("10.0.0.0/33", "256.1.1.1/8", "1.2.3/24", "1.2.3.4/x", "1.2.3.4/8/8", "example.com", "fd00::g/64", "1:2:3/64").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { Cidr.parse(it) }
        }
    }

    @Test fun domainIsNormalised() {
        // Surrounding spaces, upper case and one trailing dot are removed, while a leading *.
        // wildcard is kept as written.
        assertEquals("example.com", DomainName.parse(" Example.COM. "))
        assertEquals("*.example.co.uk", DomainName.parse("*.example.co.uk"))
    }

    @Test fun invalidDomainIsRefused() {
        // Refused here are a single label, a label that starts or ends with a hyphen, an empty
        // label, an underscore, a name made only of wildcards, and a 64-character label.
        listOf("localhost", "-a.com", "a-.com", "a..com", "a_b.com", "*.*", "${"a".repeat(64)}.com").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { DomainName.parse(it) }
        }
    }

    @Test fun wildcardsMatchSubdomainsOnly() {
        assertTrue(DomainName.matches("*.tracker-farm.io", "cdn.tracker-farm.io"))
        assertTrue(DomainName.matches("*.tracker-farm.io", "a.b.tracker-farm.io"))
        // The bare suffix fails, as does a name that ends in the same characters without a dot
        // boundary and a name that holds the suffix in its middle.
        listOf("tracker-farm.io", "nottracker-farm.io", "cdn.tracker-farm.io.other.net").forEach {
            assertFalse(it, DomainName.matches("*.tracker-farm.io", it))
        }
        // An inner '*' spans exactly one label.
        assertTrue(DomainName.matches("ads.*.example.com", "ads.eu.example.com"))
        assertFalse(DomainName.matches("ads.*.example.com", "ads.eu.west.example.com"))
        assertFalse(DomainName.matches("ads.*.example.com", "ads.example.com"))
    }

    @Test fun trailingDotDomainsStillMatch() {
        // One policy entry has a trailing dot and one looked-up name has one; both must still be
        // blocked, so a trailing dot is ignored on either side.
        val policy = Policy(blockedDomains = setOf("example.com", "tracker.net."))
        listOf("ads.example.com.", "x.tracker.net").forEach {
            assertEquals(it, Route.BLOCK, PolicyEvaluator.decide(policy, Flow("app", "93.184.216.34", it), tunnelHealthy = true))
        }
    }

    @Test fun continuityGapsRoundTrip() {
        val map = mutableMapOf<String, String>()
        val log = ContinuityLog(object : ContinuityLog.Store {
            override fun getString(key: String) = map[key]
            override fun putString(key: String, value: String) { map[key] = value }
        })
        log.started(1_000); log.started(5_000); log.started(9_000)
        // The first start yields no gap. Each later start yields a Gap at its own time, here with
        // 4 from the 4_000 between starts.
        assertEquals(listOf(ContinuityLog.Gap(5_000, 4), ContinuityLog.Gap(9_000, 4)), log.gaps())
    }

    /**
     * Only the option that marks the given way is set; WEBSOCKET sets none, so a profile with no
     * protocol options reads back as WEBSOCKET.
     */
    private fun of(way: WayIn) = VlessProfile(way.name, "h.example.com", 443, UUID(0, 0), "", null, emptyList(), "", "",
        reality = if (way == WayIn.REALITY) RealityOptions("k", "s") else null,
        hysteria = if (way == WayIn.HYSTERIA) HysteriaOptions("00") else null,
        shadowsocks = if (way == WayIn.SHADOWSOCKS) ShadowsocksOptions("k") else null,
        dnstunnel = if (way == WayIn.DNS) DnsTunnelOptions("k", emptyList()) else null)

    @Test fun linkOrderFollowsLadderPreferenceFailuresAndIndirect() {
        val all = listOf(WayIn.DNS, WayIn.WEBSOCKET, WayIn.SHADOWSOCKS, WayIn.REALITY, WayIn.HYSTERIA).map(::of)
        // The order is reduced to each profile's way, so the lists below compare rankings only.
        fun order(failed: Map<WayIn, Long> = emptyMap(), now: Long = 0, lead: WayIn? = null) =
            LinkOrder.order(all, failed, now, lead).map(VlessProfile::way)
        val ladder = listOf(WayIn.HYSTERIA, WayIn.REALITY, WayIn.SHADOWSOCKS, WayIn.WEBSOCKET, WayIn.DNS)
        assertEquals(ladder, order())
        // A lead moves only that way to the front, and the others keep their ladder order.
        assertEquals(listOf(WayIn.REALITY, WayIn.HYSTERIA) + ladder.drop(2), order(lead = WayIn.REALITY))
        // DNS is never taken as the lead.
        assertEquals(ladder, order(lead = WayIn.DNS))
        // A failure less than RETRY_MS ago moves Hysteria (0 -> 10) behind WebSocket (3), ahead of DNS (100).
        val failed = mapOf(WayIn.HYSTERIA to 0L)
        assertEquals(ladder.drop(1).take(3) + WayIn.HYSTERIA + WayIn.DNS, order(failed, LinkOrder.RETRY_MS - 1))
        // At exactly RETRY_MS after the failure, it no longer counts and the plain ladder returns.
        assertEquals(ladder, order(failed, LinkOrder.RETRY_MS))
        // Indirect profiles go after every direct one, DNS included.
        val relayed = all.last().through(IndirectRoute(all[2], "relay", "Relay", 1.5))
        // The relayed Hysteria profile is listed first, yet it comes out behind the direct DNS
        // profile, whose indirect is null.
        assertEquals(listOf(null, "relay"), LinkOrder.order(listOf(relayed, all[0]), emptyMap(), 0).map { it.indirect?.relayId })
    }

    @Test fun realityPreferredOnlyWhenClearlyFaster() {
        // 149 ms against Hysteria's 200 ms is enough for Reality to lead, but 150 ms is not; with
        // no Hysteria figure there is no preference.
        assertEquals(WayIn.REALITY, LinkOrder.prefer(mapOf(WayIn.REALITY to 149L, WayIn.HYSTERIA to 200L)))
        assertNull(LinkOrder.prefer(mapOf(WayIn.REALITY to 150L, WayIn.HYSTERIA to 200L)))
        assertNull(LinkOrder.prefer(mapOf(WayIn.REALITY to 10L)))
    }
}
