/*
 * Feeds sample share links to VlessImporter.parse and checks the profile fields each scheme fills:
 * vless with Reality or WebSocket, ss, hysteria2 and wireguard. The resulting way follows from the
 * scheme and its parameters. A link that lacks a required part must throw
 * IllegalArgumentException.
 */
package net.veldevel.policy

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VlessImporterTest {
    private val id = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"
    private val pbk = "A".repeat(43)
    private val reality = "vless://$id@node.example.com:443?security=reality&type=tcp" +
        "&flow=xtls-rprx-vision&fp=chrome&pbk=$pbk&sid=ab12&sni=www.example.com#Home"
    // 16-byte key and 16-byte salt, std base64; the salt carries the uuid.
    private val ssAuth = "2022-blake3-aes-128-gcm:AAAAAAAAAAAAAAAAAAAAAA%3D%3D:AAAAAAAAAAAAAAAAAAAAAQ%3D%3D"
    private val wgKey = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE%3D"
    /**
     * This key holds + and / unescaped, and wireGuardLinkIsParsed expects it back unchanged, so
     * the query parsing must not turn + into a space.
     */
    private val plusKey = "+/v7".repeat(10) + "+/s="

    @Test fun realityLinkIsParsed() {
        val p = VlessImporter.parse(reality)
        assertEquals("Home", p.name)
        assertEquals("node.example.com", p.server)
        assertEquals(443, p.port)
        assertEquals(UUID.fromString(id), p.uuid)
        assertEquals("www.example.com", p.serverName)
        assertEquals(pbk, p.reality!!.publicKey)
        assertEquals("ab12", p.reality!!.shortId)
        assertEquals(WayIn.REALITY, p.way)
    }

    @Test fun websocketAndCdnLinksAreParsed() {
        val ws = "vless://$id@node.example.com:8443?security=tls&type=ws&host=web.example.com&path=%2Fws"
        val p = VlessImporter.parse(ws)
        assertEquals("web.example.com", p.websocketHost)
        assertEquals("/ws", p.websocketPath)
        // With no sni parameter, the server name falls back to the link's host, not to the
        // WebSocket host parameter.
        assertEquals("node.example.com", p.serverName)
        assertEquals(WayIn.WEBSOCKET, p.way)
        // Adding cdn=1 to the same link changes the way from WEBSOCKET to CDN.
        assertEquals(WayIn.CDN, VlessImporter.parse("$ws&cdn=1").way)
    }

    @Test fun linkMissingRequiredFieldIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { VlessImporter.parse(reality.replace("&pbk=$pbk", "")) }
        // Without the part before @, the link carries no UUID and is refused.
        assertThrows(IllegalArgumentException::class.java) { VlessImporter.parse(reality.replace("$id@", "")) }
    }

    @Test fun shadowsocksLinkIsParsed() {
        val p = VlessImporter.parse("ss://$ssAuth@node.example.com:8388#SS")
        assertEquals(WayIn.SHADOWSOCKS, p.way)
        assertEquals(UUID(0, 1), p.uuid)
        assertEquals("AAAAAAAAAAAAAAAAAAAAAA==", p.shadowsocks!!.serverKey)
    }

    @Test fun hysteriaLinkIsParsed() {
        val p = VlessImporter.parse("hysteria2://$id@node.example.com:443?sni=h.example.com&pinSHA256=${"0a".repeat(32)}")
        assertEquals(WayIn.HYSTERIA, p.way)
        assertEquals("h.example.com", p.serverName)
        assertEquals("0a".repeat(32), p.hysteria!!.spkiSha256)
    }

    @Test fun wireGuardLinkIsParsed() {
        val p = VlessImporter.parse("wireguard://$ssAuth@node.example.com:8388/?private=$plusKey&public=$wgKey" +
            "&key=$wgKey&endpoint=10.0.0.1:51820&mtu=1280&ip=10.7.0.2&ip6=fd00%3A%3A2")
        val wg = p.wireguard!!
        assertEquals(WayIn.WIREGUARD, p.way)
        assertEquals("10.7.0.2", wg.address)
        // The percent-encoded ip6 value arrives decoded, and the endpoint parameter is split into
        // its host and port.
        assertEquals("fd00::2", wg.address6)
        assertEquals("10.0.0.1" to 51820, wg.endpointHost to wg.endpointPort)
        assertEquals(plusKey, wg.privateKey)
    }
}
