/*
 * Checks the JSON that PolicyStore keeps in the routing preferences, the bundled blocklists that
 * ContentBlocklistStore installs, and the address-to-country index and city atlas used to place
 * servers. The first test writes a full Policy and reads it back, then overwrites the saved string
 * with older or unknown values to check the fallbacks. The second test installs each list, damages
 * one installed copy, and looks up addresses and a city.
 */
package net.veldevel.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.veldevel.android.location.IpCountryIndex
import net.veldevel.android.location.LocationAtlas
import net.veldevel.android.location.MockCoordinates
import net.veldevel.policy.AppRule
import net.veldevel.policy.Cidr
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.DomainRule
import net.veldevel.policy.IpRule
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Policy
import net.veldevel.policy.Route
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored policy's format and the data files the settings pages install and read. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun storedPolicyRoundTripsAndOlderOrUnknownValuesFallBack() {
        val store = PolicyStore(app)
        // A policy with rules of each kind and non-empty sets, compared by equality after it is
        // read back.
        val full = Policy(
            Route.DIRECT, listOf(AppRule("org.example.a", Route.BLOCK, true)),
            listOf(IpRule(Cidr.parse("fd00::/8"), Route.DIRECT, true)), true, setOf("ads.example"),
            setOf("cdn.example"), listOf(DomainRule("media.example", Route.PROXY, true)), setOf(ContentFilter.ADULT),
            setOf("org.example.a"), KillSwitchMode.SENSITIVE_ONLY, true, NodeIpMode.IPV6,
        )
        store.write(full)
        assertEquals(full, store.read())

        // Mode 0 is MODE_PRIVATE; the policy sits under the key policy in these preferences.
        val saved = app.getSharedPreferences("routing", 0)
        // An older save: the ads flag without a filter list stood for trackers; unknown modes fall back.
        saved.edit().putString("policy", """{"default":"PROXY","ads":true,"killSwitch":"NONE","nodeIpMode":"X"}""").commit()
        val old = store.read()
        assertEquals(setOf(ContentFilter.TRACKERS), old.contentFilters)
        assertEquals(KillSwitchMode.OFF, old.killSwitch)
        assertEquals(NodeIpMode.FALLBACK, old.nodeIpMode)
        // Unknown filter names are dropped and the known ones are kept.
        saved.edit().putString("policy", """{"default":"PROXY","contentFilters":["ADULT","GONE"]}""").commit()
        assertEquals(setOf(ContentFilter.ADULT), store.read().contentFilters)
    }

    @Test
    fun bundledListsInstallAndMapDataLocatesServers() {
        val lists = ContentBlocklistStore(app)
        // SAFE_SEARCH is skipped, and initialPath is called with every other filter's key.
        ContentFilter.entries.filter { it != ContentFilter.SAFE_SEARCH }.forEach { lists.initialPath(it.key) }
        // A damaged installed copy is replaced by the bundled list.
        File(lists.initialPath("ads")).writeText("damaged")
        // The copy is compared byte for byte with the bundled asset.
        assertArrayEquals(app.assets.open("blocklists/ads.srs").readBytes(), File(lists.initialPath("ads")).readBytes())

        // A server is placed by its city, within the country of its address.
        val index = IpCountryIndex.read(app)
        // Both IPv4 and IPv6 addresses are looked up in the same index.
        assertEquals("DE", index.find("198.51.100.7"))
        assertEquals("FR", index.find("2001:db8:2::1"))
        // An address that the index does not cover gives null.
        assertNull(index.find("192.0.3.1"))
        // Frankfurt within DE resolves to the coordinates 50.11, 8.68.
        assertEquals(MockCoordinates(50.11, 8.68), LocationAtlas.read(app).locateNode(listOf("Frankfurt"), "DE"))
    }
}
