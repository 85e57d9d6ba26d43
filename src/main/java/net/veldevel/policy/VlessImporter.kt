/*
 * Turns share links into VlessProfile values, one link per line, and rejects anything outside a
 * strict whitelist by throwing from require. parse picks a path by URI scheme. It checks vless
 * links inline and hands other schemes to a dedicated parser. An indirect link recursively parses
 * two embedded links and joins them with through. The per-scheme parsers check host, port and path
 * shape, split the raw query into decoded pairs, validate keys and values, then take a label from
 * the fragment or fall back to the host. The shadowsocks-based parsers share shadowsocksCarrier,
 * which checks the credentials and derives the profile UUID from the salt.
 */
package net.veldevel.policy

import java.net.Inet6Address
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

object VlessImporter {
    /**
     * Exactly 43 URL-safe base64 characters, the unpadded length of a 32-byte value; used for the
     * reality pbk value.
     */
    private val KEY = Regex("[A-Za-z0-9_-]{43}")
    /**
     * One to eight lowercase hex byte pairs, so 2 to 16 characters of even length; "0a1b" passes,
     * while "abc" and "0A" fail.
     */
    private val SHORT_ID = Regex("([0-9a-f]{2}){1,8}")
    /**
     * 64 hex digits, the text length of a SHA-256 digest; used for the hysteria pinSHA256 value.
     */
    private val SPKI = Regex("[0-9a-fA-F]{64}")
    /**
     * Canonical 8-4-4-4-12 hex UUID text, checked before UUID.fromString so that looser forms
     * fromString might take are refused.
     */
    private val UUID_TEXT = Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    /**
     * Any line that fails validation throws, so one bad line rejects the whole batch instead of
     * being skipped.
     */
    fun parseAll(raw: String): List<VlessProfile> {
        // Whitespace is trimmed and blank lines are dropped before counting, so "a\n\n b" counts
        // as two links.
        val lines = raw.lines().map(String::trim).filter(String::isNotEmpty)
        // Between 1 and 40 non-empty links are accepted.
        require(lines.isNotEmpty() && lines.size <= 40)
        return lines.map(::parse)
    }

    fun parse(raw: String): VlessProfile {
        // The length cap runs before URI parsing, so oversized input is refused first.
        require(raw.length <= 8192)
        val uri = URI(raw.trim())
        if (uri.scheme == "sang-indirect") {
            // Every segment must contain '='. An absent or empty query yields one empty segment
            // and fails. On a repeated key, associate keeps the last value. These pairs go through
            // URLDecoder directly, so a '+' becomes a space here, unlike with decode.
            val params = (uri.rawQuery ?: "").split('&').associate {
                val pair = it.split('=', limit = 2).also { values -> require(values.size == 2) }
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
            }
            // A missing key fails through requireNotNull, and invalid base64url throws from the
            // decoder.
            fun decodeParam(key: String) = Base64.getUrlDecoder().decode(requireNotNull(params[key])).toString(Charsets.UTF_8)
            val entryRaw = decodeParam("entry")
            val exitRaw = decodeParam("exit")
            // The exit must be a shadowsocks link, so its recursive parse goes to
            // parseShadowsocks.
            require(!entryRaw.startsWith("sang-indirect:") && exitRaw.startsWith("ss://"))
            val entry = parse(entryRaw)
            val exit = parse(exitRaw)
            // The parsed entry may carry no route of its own and may not be throughDns, and the
            // exit may not use a plugin.
            require(entry.indirect == null && !entry.way.throughDns && exit.shadowsocks?.plugin == null)
            val rawRate = requireNotNull(params["rate"]).toDouble()
            require(rawRate.isFinite() && rawRate in 1.0..10.0)
            val relay = requireNotNull(params["relay"])
            require(Regex("[A-Za-z0-9_-]{1,64}").matches(relay))
            // The name is optional and is cut to 80 characters rather than rejected.
            return entry.through(IndirectRoute(exit, relay, params["name"].orEmpty().take(80), rawRate))
        }
        // Both schemes share one parser; the scheme itself is stored in DnsEngineOptions.
        if (uri.scheme == "cotten" || uri.scheme == "master") return parseDnsEngine(uri)
        if (uri.scheme == "soar") return parseSoar(uri)
        if (uri.scheme == "dnstunnel") return parseDnsTunnel(uri)
        if (uri.scheme == "hysteria2") return parseHysteria(uri)
        if (uri.scheme == "ss") return parseShadowsocks(uri)
        if (uri.scheme == "wireguard") return parseWireGuard(uri)
        // URI.port is -1 when the link has no port, so a port is mandatory here.
        require(uri.scheme == "vless" && uri.host != null && uri.port in 1..65535)
        require(uri.rawPath.isNullOrEmpty())
        val id = requireNotNull(uri.rawUserInfo)
        require(Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(id))
        // Empty segments from stray '&' are skipped. Every other segment needs '=', and both
        // halves go through decode.
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2)
            require(parts.size == 2)
            decode(parts[0]) to decode(parts[1])
        }
        // Duplicate keys are rejected instead of letting toMap keep the last one.
        require(params.map { it.first }.distinct().size == params.size)
        val values = params.toMap()
        // Any key outside this list rejects the link.
        require(values.keys.all { it in setOf(
            "encryption", "security", "sni", "fp", "alpn", "insecure",
            "allowInsecure", "type", "host", "path", "flow", "pbk", "sid", "cdn",
            "node6",
        ) })
        // Two shapes are allowed: reality over tcp with the vision flow and chrome fingerprint, or
        // tls over ws. Any other security value fails in the else branch.
        val useReality = values["security"] == "reality"
        // cdn, when present, must be "1" and is allowed only on the tls/ws shape.
        if (values["cdn"] != null) require(values["cdn"] == "1" && !useReality)
        if (useReality) {
            require(values["type"] == "tcp" && values["flow"] == "xtls-rprx-vision" && values["fp"] == "chrome")
            require(values["pbk"]?.matches(KEY) == true && values["sid"]?.matches(SHORT_ID) == true)
            require(values["host"] == null && values["path"] == null && values["alpn"] == null)
        } else {
            require(values["security"] == "tls" && values["type"] == "ws")
            require(values["flow"] == null && values["pbk"] == null && values["sid"] == null)
        }
        require(values["encryption"] == null || values["encryption"] == "none")
        // The insecure flags may appear only with "0" or "false".
        require(listOf("insecure", "allowInsecure").all { it !in values || values[it] == "0" || values[it] == "false" })
        // sni falls back to the host, and the websocket host falls back to sni. With reality, the
        // websocket host and path stay empty.
        val sni = values["sni"] ?: uri.host!!
        val webHost = if (useReality) "" else values["host"] ?: sni
        require(validHost(sni) && (useReality || validHost(webHost)) && validHost(uri.host!!))
        // Reality needs a dotted server name, so a bare label such as "localhost" is refused.
        require(!useReality || sni.contains('.'))
        val path = if (useReality) "" else values["path"] ?: "/"
        require(useReality || (path.startsWith('/') && path.length <= 2048 && path.none(Char::isISOControl)))
        // An empty fp counts as absent.
        val fingerprint = values["fp"]?.takeIf { it.isNotEmpty() }
        require(fingerprint == null || fingerprint == "chrome")
        // alpn defaults to http/1.1. "h2,http/1.1" passes, while "alpn=" gives one empty entry and
        // fails.
        val alpn = values["alpn"]?.split(',') ?: listOf("http/1.1")
        require(alpn.isNotEmpty() && alpn.all { it == "http/1.1" || it == "h2" })
        // The label is the decoded fragment unless it is blank, otherwise the host. It may have at
        // most 100 characters and no control characters.
        val label = uri.rawFragment?.let(::decode)?.takeIf(String::isNotBlank) ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        // node6 is validated as a side effect inside also and stored as given.
        return VlessProfile(label, uri.host!!, uri.port, UUID.fromString(id),
            sni, fingerprint, alpn, webHost, path,
            if (useReality) RealityOptions(values.getValue("pbk"), values.getValue("sid")) else null,
            cdn = values["cdn"] == "1",
            nodeIPv6 = values["node6"].also { if (it != null) validNodeIPv6(it) })
    }

    /**
     * Needs no port and a path of nothing or "/". The key sits in userinfo, and the query must
     * hold exactly resolvers and method.
     */
    private fun parseDnsEngine(uri: URI): VlessProfile {
        require(uri.host != null && uri.port == -1 &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/"))
        val key = requireNotNull(uri.rawUserInfo)
        require(!key.contains(':') && DnsEngineOptions.KEY.matches(key))
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2)
            require(parts.size == 2); decode(parts[0]) to decode(parts[1])
        }
        require(params.map(Pair<String, String>::first).distinct().size == params.size)
        val values = params.toMap()
        require(values.keys == setOf("resolvers", "method"))
        val servers = values.getValue("resolvers").split(',')
        require(servers.size in 1..DnsEngineOptions.MAX_RESOLVERS)
        servers.forEach { value -> require(value.count { it == '.' } == 3 &&
            value.split('.').all { it.toIntOrNull()?.let { octet -> octet in 0..255 && it == octet.toString() } == true }) }
        val method = values.getValue("method").toIntOrNull()
        // method must be a canonical integer 0..5, so "3" passes and "03" fails.
        require(method != null && method in 0..5 && values.getValue("method") == method.toString())
        // A dot plus at least one letter keeps a bare IPv4 address out of the host.
        require(uri.host.contains('.') && uri.host!!.any { it.isLetter() } && validHost(uri.host!!))
        val label = uri.rawFragment?.let(::decode)?.takeIf(String::isNotBlank) ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        // The port is fixed at 53 and the host is lowercased; the VLESS-specific fields are left
        // empty.
        return VlessProfile(label, uri.host!!.lowercase(), 53, UUID(0, 0), "", null, emptyList(), "", "",
            dnsEngine = DnsEngineOptions(uri.scheme, key, servers, method))
    }

    /**
     * Same outer shape as parseDnsEngine, but the query may hold resolvers, country or both, and
     * must hold at least one.
     */
    private fun parseSoar(uri: URI): VlessProfile {
        require(uri.host != null && uri.port == -1 &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/"))
        val key = requireNotNull(uri.rawUserInfo)
        require(!key.contains(':') && key.matches(SoarOptions.KEY))
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2)
            require(parts.size == 2); decode(parts[0]) to decode(parts[1])
        }
        require(params.map(Pair<String, String>::first).distinct().size == params.size)
        val values = params.toMap()
        require(values.isNotEmpty() && values.keys.all { it == "resolvers" || it == "country" })
        // Without resolvers the list is empty and the per-resolver check below does nothing.
        val servers = values["resolvers"]?.split(',') ?: emptyList()
        if (values["resolvers"] != null) require(servers.size in 1..SoarOptions.MAX_RESOLVERS)
        servers.forEach { value -> require(value.count { it == '.' } == 3 &&
            value.split('.').all { it.toIntOrNull()?.let { octet -> octet in 0..255 && it == octet.toString() } == true }) }
        val country = values["country"]
        if (country != null) require(country.matches(SoarOptions.COUNTRY))
        require(uri.host.contains('.') && uri.host!!.any { it.isLetter() } && validHost(uri.host!!))
        val label = uri.rawFragment?.let(::decode)?.takeIf(String::isNotBlank) ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        return VlessProfile(label, uri.host!!.lowercase(), 53, UUID(0, 0), "", null, emptyList(), "", "",
            soar = SoarOptions(key, servers, country))
    }

    /**
     * The path must be exactly "/", and the query needs exactly pubkey and resolvers. The userinfo
     * carries shadowsocks credentials.
     */
    private fun parseDnsTunnel(uri: URI): VlessProfile {
        require(uri.host != null && uri.port == -1 && uri.rawPath == "/")
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2); require(parts.size == 2); decode(parts[0]) to decode(parts[1])
        }
        require(params.map(Pair<String, String>::first).distinct().size == params.size)
        val values = params.toMap(); require(values.keys == setOf("pubkey", "resolvers"))
        val key = values.getValue("pubkey"); require(DnsTunnelOptions.KEY.matches(key))
        val servers = values.getValue("resolvers").split(',')
        require(servers.size in 1..DnsTunnelOptions.MAX_RESOLVERS)
        servers.forEach { value -> require(value.count { it == '.' } == 3 &&
            value.split('.').all { it.toIntOrNull()?.let { octet -> octet in 0..255 && it == octet.toString() } == true }) }
        require(uri.host.contains('.') && uri.host!!.any { it.isLetter() } && validHost(uri.host!!))
        // No plugin is possible here, and the carrier's UUID becomes the profile UUID.
        val carrier = shadowsocksCarrier(uri, null, null)
        val label = uri.rawFragment?.let(::decode)?.takeIf { it.isNotBlank() } ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        val dns = DnsTunnelOptions(key, servers)
        return VlessProfile(label, uri.host!!.lowercase(), 53, carrier.second, "", null, emptyList(), "", "",
            shadowsocks = carrier.first, dnstunnel = dns)
    }

    /**
     * Accepts one or two query segments, each starting plugin= or node6=. With no query, neither
     * option is set.
     */
    private fun parseShadowsocks(uri: URI): VlessProfile {
        require(uri.host != null && uri.port in 1..65535 &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/"))
        var plugin: String? = null
        var pluginOptions: String? = null
        var ipv6: String? = null
        uri.rawQuery?.split('&')?.also { pairs ->
            require(pairs.size in 1..2 && pairs.all { it.startsWith("plugin=") || it.startsWith("node6=") })
            pairs.firstOrNull { it.startsWith("plugin=") }?.let {
                val value = decode(it.substring("plugin=".length))
                require(ShadowsocksOptions.PLUGIN_PATTERN.matches(value))
                // The plugin value is split at its first ';' into name and options, so "p;a=1"
                // gives "p" and "a=1".
                val split = value.indexOf(';'); plugin = value.substring(0, split); pluginOptions = value.substring(split + 1)
            }
            pairs.firstOrNull { it.startsWith("node6=") }?.let {
                val address = decode(it.substringAfter('='))
                // The address is stored before validation, but a failing check throws, so no
                // profile is built.
                ipv6 = address
                validNodeIPv6(address)
            }
        }
        val shadow = shadowsocksCarrier(uri, plugin, pluginOptions)
        val label = uri.rawFragment?.let(::decode)?.takeIf { it.isNotBlank() } ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        return VlessProfile(
            name = label, server = uri.host!!, port = uri.port,
            uuid = shadow.second, serverName = "", fingerprint = null, alpn = emptyList(),
            websocketHost = "", websocketPath = "", reality = null, cdn = false,
            shadowsocks = shadow.first, nodeIPv6 = ipv6,
        )
    }

    /**
     * Checks 2022-blake3-aes-128-gcm credentials from the userinfo and returns the options
     * together with a UUID derived from the salt.
     */
    private fun shadowsocksCarrier(
        uri: URI,
        plugin: String?,
        pluginOpts: String?,
    ): Pair<ShadowsocksOptions, UUID> {
        // decode keeps '+' literal, so standard base64 text in the userinfo survives intact.
        val auth = decode(requireNotNull(uri.rawUserInfo))
        val parts = auth.split(':')
        // Needs exactly three colon-separated parts: a fixed method, then key and salt.
        require(parts.size == 3 && parts[0] == "2022-blake3-aes-128-gcm")
        val decoder = Base64.getDecoder()
        // Bad base64 becomes null instead of throwing, so the size check below rejects it through
        // require.
        val key = runCatching { decoder.decode(parts[1]) }.getOrNull()
        val salt = runCatching { decoder.decode(parts[2]) }.getOrNull()
        require(key?.size == 16 && salt?.size == 16 && validHost(uri.host!!))
        // ByteBuffer reads big-endian, so salt bytes 00 01 .. 0f give UUID
        // 00010203-0405-0607-0809-0a0b0c0d0e0f. The same salt always yields the same UUID.
        val buffer = ByteBuffer.wrap(salt)
        val uuid = UUID(buffer.long, buffer.long)
        // The key is kept as its base64 text, not as decoded bytes.
        return ShadowsocksOptions(parts[1], plugin, pluginOpts) to uuid
    }

    /**
     * The userinfo must be UUID text and becomes the profile UUID.
     */
    private fun parseHysteria(uri: URI): VlessProfile {
        require(uri.host != null && uri.port in 1..65535 &&
            (uri.rawPath.isNullOrEmpty()))
        val password = requireNotNull(uri.rawUserInfo)
        require(UUID_TEXT.matches(password))
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2)
            require(parts.size == 2); decode(parts[0]) to decode(parts[1])
        }
        require(params.map(Pair<String, String>::first).distinct().size == params.size)
        val values = params.toMap().toMutableMap()
        // The optional keys are removed first, so the remaining key set can be compared exactly.
        val httpsUdp = values.remove("https-udp")
        httpsUdp?.also(::validHttpsUdpPath)
        val reliableValue = values.remove("https-reliable")
        // https-reliable may only be "1" and only together with https-udp.
        require(reliableValue == null || (reliableValue == "1" && httpsUdp != null))
        val reliable = reliableValue != null
        val nodeIpv6 = values.remove("node6")
        nodeIpv6?.also { validNodeIPv6(it) }
        // The remaining keys must be exactly sni and pinSHA256, or those plus obfs and
        // obfs-password, in which case obfs must be salamander.
        val obfuscated = values.keys == setOf("sni", "pinSHA256", "obfs", "obfs-password")
        require(values.keys == setOf("sni", "pinSHA256") || obfuscated)
        require(!obfuscated || values["obfs"] == "salamander" && HysteriaOptions.SALAMANDER_PASSWORD.matches(values.getValue("obfs-password")))
        val sni = values.getValue("sni")
        // sni must be a dotted host name, and the pin must be 64 hex digits.
        require(validHost(sni) && sni.contains('.') && validHost(uri.host!!) && SPKI.matches(values.getValue("pinSHA256")))
        val label = uri.rawFragment?.let(::decode)?.takeIf(String::isNotBlank) ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        val hysteria = HysteriaOptions(values.getValue("pinSHA256"), values["obfs-password"])
        return VlessProfile(
            name = label, server = uri.host!!, port = uri.port,
            uuid = UUID.fromString(password), serverName = sni, fingerprint = null, alpn = emptyList(),
            websocketHost = "", websocketPath = "", reality = null, cdn = false,
            hysteria = hysteria, httpsUdpPath = httpsUdp, httpsUdpReliable = reliable, nodeIPv6 = nodeIpv6,
        )
    }

    /**
     * The path must be exactly "/", and the userinfo carries shadowsocks credentials as in
     * parseShadowsocks.
     */
    private fun parseWireGuard(uri: URI): VlessProfile {
        require(uri.host != null && uri.port in 1..65535 && uri.rawPath == "/")
        val values = (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map { pair ->
            val parts = pair.split('=', limit = 2); require(parts.size == 2); decode(parts[0]) to decode(parts[1])
        }
        require(values.map(Pair<String, String>::first).distinct().size == values.size)
        val map = values.toMap()
        val httpsUdp = map["https-udp"]
        httpsUdp?.also(::validHttpsUdpPath)
        val reliableValue = map["https-reliable"]
        require(reliableValue == null || (reliableValue == "1" && httpsUdp != null))
        val reliable = reliableValue != null
        // allowed grows only by optional keys that are present, so map.keys == allowed means all
        // six required keys exist and no unknown key does. For example, the six plus ip6 builds
        // allowed with ip6. plugin is the one key that may appear on top.
        val allowed = setOf("private", "public", "key", "endpoint", "mtu", "ip") +
            setOf(if (httpsUdp != null) "https-udp" else null, if (reliable) "https-reliable" else null, if ("ip6" in map) "ip6" else null, if ("node6" in map) "node6" else null).filterNotNull()
        val nodeIpv6 = map["node6"]
        nodeIpv6?.also { validNodeIPv6(it) }
        require(map.keys == allowed || (map.keys == allowed + "plugin"))
        val plugin = map["plugin"]
        require(plugin == null || ShadowsocksOptions.PLUGIN_PATTERN.matches(plugin))
        // Split at the first ';', as in parseShadowsocks.
        val pluginName = plugin?.substring(0, plugin.indexOf(';')); val pluginOpts = plugin?.substring(plugin.indexOf(';') + 1)
        val endpoint = map.getValue("endpoint")
        // The last colon separates host from port, so "host:51820" gives "host" and 51820.
        val split = endpoint.lastIndexOf(':')
        // split > 0 requires a non-empty host before the colon.
        require(split > 0)
        val endpointHost = endpoint.substring(0, split)
        val endpointPort = endpoint.substring(split + 1).toIntOrNull()
        require(endpointPort != null && endpointPort in 1..65535 && validHost(endpointHost))
        val mtu = map.getValue("mtu").toIntOrNull()
        require(mtu != null && mtu in WireGuardOptions.MTU)
        val address = map.getValue("ip")
        // ip needs three dots and four parts, each parsing to 0..255.
        require(address.count { it == '.' } == 3 && address.split('.').all { it.toIntOrNull() in 0..255 })
        val shadow = shadowsocksCarrier(uri, pluginName, pluginOpts)
        val label = uri.rawFragment?.let(::decode)?.takeIf { it.isNotBlank() } ?: uri.host
        require(label.length <= 100 && label.none(Char::isISOControl))
        // Each key must decode as standard base64 to exactly 32 bytes; the text is returned
        // unchanged.
        fun key(value: String): String {
            require((runCatching { Base64.getDecoder().decode(value) }.getOrNull()?.size == 32))
            return value
        }
        val wireGuard = WireGuardOptions(
            privateKey = key(map.getValue("private")),
            nodePublicKey = key(map.getValue("public")),
            presharedKey = key(map.getValue("key")),
            address = address, endpointHost = endpointHost, endpointPort = endpointPort,
            mtu = mtu,
            address6 = map["ip6"]?.also {
                // ip6 is optional. It must contain a colon, carry no prefix length and fall inside
                // fc00::/7 by Cidr's contains check.
                require(it.contains(':') && !it.contains('/') && Cidr.parse("fc00::/7").contains(it))
                // Parsing as a /128 prefix rejects anything that is not a single IPv6 address
                Cidr.parse("$it/128")
            },
        )
        return VlessProfile(
            name = label, server = uri.host!!, port = uri.port, uuid = shadow.second,
            serverName = "", fingerprint = null, alpn = emptyList(), websocketHost = "", websocketPath = "",
            reality = null, cdn = false, shadowsocks = shadow.first, wireguard = wireGuard,
            httpsUdpPath = httpsUdp, httpsUdpReliable = reliable, nodeIPv6 = nodeIpv6,
        )
    }

    /**
     * The host must be non-blank, at most 253 characters, and made only of letters, digits, dots
     * and hyphens. isLetterOrDigit also admits non-ASCII letters and digits.
     */
    private fun validHost(value: String) = value.isNotBlank() && value.length <= 253 &&
        value.all { it.isLetterOrDigit() || ".-".contains(it) }
    /**
     * URLDecoder turns '+' into a space, so '+' is first escaped to %2B and comes back literal.
     * "a+b" decodes to "a+b", and "a%20b" to "a b".
     */
    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    /**
     * A '/' followed by 1 to 255 of the listed characters, with no "//". "/a/b" passes, while "/"
     * and "/a//b" fail.
     */
    private fun validHttpsUdpPath(value: String) {
        require(value.matches(Regex("/[A-Za-z0-9._~/-]{1,255}")) &&
            "//" !in value)
    }

    /**
     * At most 45 characters, containing a colon, with no whitespace or brackets, and accepted by
     * Inet6Address.getByName. The parsed address is discarded, and callers keep the original text.
     */
    private fun validNodeIPv6(value: String) {
        require(value.length <= 45 && value.contains(':') && value.none { it.isWhitespace() || it == '[' || it == ']' })
        require(runCatching { Inet6Address.getByName(value) }.isSuccess)
    }
}
