/*
 * Builds the JSON configuration string for a tunnel routing engine from a server profile, a user
 * policy and the device's package-to-UID map. create first derives a set of mode flags from the
 * health state and the kill switch setting. It then appends route rules in a fixed order (probe,
 * guard, speed test, rejects, sniffing, DNS hijack, domains, CIDRs, per-UID routes, default), with
 * a matching list of DNS rules. It picks one carrier outbound from the profile and may wrap it
 * with an HTTPS UDP relay, a WireGuard endpoint or a two-hop relay, retagging objects after they
 * are built. The private helpers each return one JSON fragment and keep no state.
 */
package net.veldevel.policy

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object EngineConfig {
    /**
     * Tunnel addresses. The tun inbound takes IPV4/30 and IPV6/126, and the legacy DNS exception
     * matches DNS4/32 and DNS6/128, so both resolver addresses lie inside the tunnel subnets.
     */
    const val IPV4 = "172.19.0.1"
    const val IPV6 = "fd42:7361:6e67::1"
    const val DNS4 = "172.19.0.2"
    const val DNS6 = "fd42:7361:6e67::2"
    /**
     * Loopback port of the SOCKS inbound tagged probe, which the first route rule matches.
     */
    const val PROBE_PORT = 10809
    /**
     * Tag given to the Shadowsocks outbound that carries WireGuard; wireGuardEndpoint names it as
     * its detour.
     */
    const val CARRIER = "carrier"
    /**
     * Default server address that vlessOutbound dials when the profile is marked cdn.
     */
    const val CDN_EDGE = "172.67.159.201"

    fun create(
        profile: VlessProfile?,
        policy: Policy,
        packageUids: Map<String, Int>,
        healthy: Boolean,
        probePassword: String,
        adBlockPath: String? = null,
        contentPaths: Map<String, String> = emptyMap(),
        classicTls: Boolean = false,
        cdnEdge: String = CDN_EDGE,
        cdnEch: String? = null,
        speed: LineSpeed = LineSpeed(),
        liveGuard: Boolean = false,
        legacySystemDns: Boolean = false,
        speedTestUid: Int? = null,
    ): String {
        // Preconditions: the probe password has at least 32 characters, at least one package UID
        // is known (the unlisted-UID reject rule needs a list), and live guard needs both a
        // profile and the BLOCK_ALL kill switch. A failed check throws IllegalArgumentException.
        require(probePassword.length >= 32)
        require(packageUids.isNotEmpty())
        require(!liveGuard || (
            profile != null && policy.killSwitch == KillSwitchMode.BLOCK_ALL
        ))
        val engineProfile = profile != null
        // When healthy or under live guard, every fallback flag is false. Otherwise BLOCK_ALL sets
        // blockAllInactive, and any other mode sets fallbackAllowed. Example: unhealthy with
        // SENSITIVE_ONLY gives sensitiveEnabled and sensitiveProxyEnabled true and directOnly
        // false. Unhealthy with OFF makes only sensitiveProxyEnabled true. Unhealthy with
        // DIRECT_ONLY makes sensitiveEnabled and directOnly true.
        val guarded = healthy || liveGuard
        val blockAllInactive = !guarded && policy.killSwitch == KillSwitchMode.BLOCK_ALL
        val fallbackAllowed = !guarded && !blockAllInactive
        val sensitiveEnabled = fallbackAllowed && policy.killSwitch != KillSwitchMode.OFF
        // While this is true, route() sends PROXY traffic to the direct outbound, and DNS rules
        // and the DNS final server lean to the local resolver.
        val sensitiveProxyEnabled = fallbackAllowed &&
            policy.killSwitch in setOf(KillSwitchMode.SENSITIVE_ONLY, KillSwitchMode.OFF)
        val directOnly =
            fallbackAllowed && policy.killSwitch == KillSwitchMode.DIRECT_ONLY
        // The ads rule set joins the supplied paths only when ad blocking is on and a path was
        // given. For example, contentPaths with key x plus an adBlockPath yields keys x and ads.
        val availableContentPaths = contentPaths + if (policy.adBlocking && adBlockPath != null) {
            mapOf("ads" to adBlockPath)
        } else emptyMap()
        // Filters without a content path are dropped, which keeps the later getValue lookup in the
        // rule_set block from throwing.
        val activeFilters = policy.enabledFilters()
            .filter { availableContentPaths.containsKey(it.key) }
        // Rules are keyed by UID, and packages with an unknown UID are skipped. Several packages
        // can share one UID, so their routes merge with BLOCK over PROXY over DIRECT. For example,
        // PROXY and DIRECT on the same UID give PROXY.
        val routesByUid = policy.apps.mapNotNull { rule ->
            packageUids[rule.packageName]?.let { it to rule }
        }.groupBy({ it.first }, { it.second }).mapValues { (_, rules) ->
            when {
                rules.any { it.route == Route.BLOCK } -> Route.BLOCK
                rules.any { it.route == Route.PROXY } -> Route.PROXY
                else -> Route.DIRECT
            }
        }
        // Sensitive app UIDs are collected only in fallback modes other than OFF. They are then
        // rejected outright, together with blocked UIDs.
        val sensitiveUids = if (sensitiveEnabled) {
            policy.apps.mapNotNull { rule ->
                if (!rule.sensitive) return@mapNotNull null
                packageUids[rule.packageName]
            }.toSet()
        } else emptySet()
        val blockedUids = routesByUid.filterValues { it == Route.BLOCK }.keys
        // Deduplicated and sorted, so the same input always yields the same user_id list.
        val protectedUids = (blockedUids + sensitiveUids).distinct().sorted()
        // A CIDR or domain rule is protected when it is blocked, or when it is marked sensitive
        // while sensitive protection is on. Protected entries are rejected early and left out of
        // the later routing passes.
        val protectedCidrs = policy.ips.filter {
            it.route == Route.BLOCK || (sensitiveEnabled && it.sensitive)
        }
        val protectedDomainRules = policy.domainRules.filter {
            it.route == Route.BLOCK || (sensitiveEnabled && it.sensitive)
        }
        // Route rules are appended in a fixed order, and the probe rule is put first, ahead of
        // every reject rule.
        val rules = JSONArray()
        // Probe traffic goes to the proxy when a profile exists, otherwise direct.
        rules.put(JSONObject()
            .put("action", "route")
            .put("outbound", if (engineProfile) "proxy" else "direct")
            .put("inbound", arr(listOf("probe"))),
        )
        // Under live guard the clash mode changes behaviour. In SangGuarded everything reaching
        // this rule is rejected; in SangActive probe traffic is routed through route(), and the
        // preconditions make that outbound proxy.
        if (liveGuard) {
            rules.put(reject().put("clash_mode", "SangGuarded"))
            rules.put(
                route(directOnly, engineProfile, sensitiveProxyEnabled, Route.PROXY)
                    .put("inbound", arr(listOf("probe")))
                    .put("clash_mode", "SangActive"),
            )
        }
        // Speed-test rules are added only for a given UID. The content filter applies to that UID
        // unless one of its packages is filter-exempt. The match is built without UID exemptions
        // because the exemption check has already been made here.
        if (speedTestUid != null) {
            val speedTestPackages =
                packageUids.filterValues { it == speedTestUid }.keys
            val exemptSpeedTestApp =
                speedTestPackages.any(policy.filterExemptApps::contains)
            val filterRule =
                if (activeFilters.isNotEmpty() && !exemptSpeedTestApp) {
                    filterMatch(
                        activeFilters,
                        policy,
                        packageUids,
                        includeExemptions = false,
                    )
                } else null
            // SpeedTestRouting supplies these rules, and they are appended before the kill-switch
            // and policy rules below.
            SpeedTestRouting.rules(
                policy = policy,
                ownPackages = speedTestPackages,
                healthy = guarded,
                hasTunnel = engineProfile,
                blockedByFilters = filterRule,
            ).forEach(rules::put)
        }
        // Unprotected with BLOCK_ALL: one unconditional reject replaces every policy rule.
        if (blockAllInactive) {
            rules.put(reject())
        } else {
            // Every known UID counts as proxied, and traffic from any other UID is rejected by the
            // rule below.
            val proxiedUids = packageUids.values.distinct().sorted()
            // The DNS exception applies with legacy system DNS when protection is active or the
            // kill switch is OFF. It is a logical AND of "UID not listed" and "not a tun tcp/udp
            // packet to DNS4 or DNS6 on port 53".
            rules.put(
                if (legacySystemDns && (
                        !fallbackAllowed || policy.killSwitch == KillSwitchMode.OFF
                        )
                ) {
                    // Reject traffic from unlisted UIDs, except their DNS
                    // queries to the tunnel resolver.
                    reject().put("type", "logical").put("mode", "and").put(
                        "rules",
                        arr(
                            listOf(
                                JSONObject()
                                    .put("user_id", arr(proxiedUids))
                                    .put("invert", true),
                                JSONObject()
                                    .put("inbound", arr(listOf("tun")))
                                    .put(
                                        "network",
                                        arr(listOf("tcp", "udp")),
                                    )
                                    .put(
                                        "ip_cidr",
                                        arr(listOf("$DNS4/32", "$DNS6/128")),
                                    )
                                    .put("port", 53)
                                    .put("invert", true),
                            ),
                        ),
                    )
                } else {
                    // In every other case, unlisted UIDs are rejected with no exception.
                    reject()
                        .put("user_id", arr(proxiedUids))
                        .put("invert", true)
                },
            )
            // Blocked and sensitive UIDs are rejected before any sniffing or routing rule.
            if (protectedUids.isNotEmpty()) {
                rules.put(reject().put("user_id", arr(protectedUids)))
            }
            if (protectedCidrs.isNotEmpty()) {
                rules.put(
                    reject().put(
                        "ip_cidr",
                        arr(protectedCidrs.map { it.cidr.toString() }),
                    ),
                )
            }
            // Sniffing follows the UID and CIDR rejects and precedes the domain rules, which match
            // on the sniffed host name. The wait is capped at 300ms.
            rules.put(
                JSONObject()
                    .put("action", "sniff")
                    .put("timeout", "300ms"),
            )
            // Each protected domain gets its own reject rule, while user-blocked domains share one
            // sorted rule.
            protectedDomainRules.forEach {
                rules.put(matchDomains(reject(), listOf(it.domain)))
            }
            if (policy.blockedDomains.isNotEmpty()) {
                rules.put(
                    matchDomains(
                        reject(),
                        policy.blockedDomains.sorted(),
                    ),
                )
            }
            // Content-filter drop: the destination is in the rule sets and not in allowedDomains,
            // and the source is not an exempt UID.
            if (activeFilters.isNotEmpty()) {
                rules.put(
                    filterMatch(activeFilters, policy, packageUids)
                        .put("action", "reject")
                        .put("method", "drop"),
                )
            }
            // DNS is hijacked when it is sniffed as DNS and, separately, for anything on port 53.
            // These rules sit after the rejects and before the routing rules.
            rules.put(JSONObject().put("action", "hijack-dns").put("protocol", "dns"))
            rules.put(JSONObject().put("action", "hijack-dns").put("port", 53))
            // Remaining domain rules are emitted most specific first, by DomainName.specificity,
            // so a narrower domain's route is listed ahead of its broader parent's.
            policy.domainRules
                .filterNot(protectedDomainRules::contains)
                .sortedByDescending { DomainName.specificity(it.domain) }
                .forEach {
                    rules.put(
                        matchDomains(
                            route(directOnly, engineProfile, sensitiveProxyEnabled, it.route),
                            listOf(it.domain),
                        ),
                    )
                }
            // CIDRs go longest prefix first, so a /32 is listed before a /16 that contains it.
            policy.ips.filterNot(protectedCidrs::contains)
                .sortedByDescending { it.cidr.prefix }
                .forEach {
                    rules.put(
                        route(directOnly, engineProfile, sensitiveProxyEnabled, it.route).put(
                            "ip_cidr",
                            arr(listOf(it.cidr.toString())),
                        ),
                    )
                }
            // Per-UID routes skip protected UIDs, which already have a reject rule.
            routesByUid.filterKeys { it !in protectedUids }
                .forEach { (uid, route) ->
                    rules.put(
                        route(
                            directOnly,
                            engineProfile,
                            sensitiveProxyEnabled,
                            route,
                        ).put("user_id", arr(listOf(uid))),
                    )
                }
            // The default route comes last and has no match condition.
            rules.put(route(directOnly, engineProfile, sensitiveProxyEnabled, policy.defaultRoute))
        }

        val wireGuard = profile?.wireguard
        // Soar and DNS-engine profiles send A and AAAA queries to the fake-IP server and use only
        // local DNS servers.
        val useEngineDns = profile?.soar != null ||
            profile?.dnsEngine != null
        // Carrier choice, first match wins: soar, then the DNS engine, then a Shadowsocks carrier
        // tagged CARRIER when WireGuard is set (requireNotNull throws without Shadowsocks
        // options), then Hysteria, then Shadowsocks, with VLESS as the fallback. The carrier is
        // null without a profile.
        val carrier = profile?.let { value ->
            value.soar?.let { soarOutbound(value, it) }
                ?: value.dnsEngine?.let {
                    sangdnsOutbound(it, value.server)
                }
                ?: if (wireGuard != null) {
                    shadowsocksOutbound(
                        policy,
                        value,
                        requireNotNull(value.shadowsocks),
                        CARRIER,
                    )
                } else null
                ?: value.hysteria?.let {
                    hysteriaOutbound(policy, value, it, speed)
                }
                ?: value.shadowsocks?.let {
                    shadowsocksOutbound(policy, value, it)
                }
                ?: vlessOutbound(classicTls, cdnEch, cdnEdge, policy, value)
        }
        // The WireGuard endpoint takes the proxy tag and detours over the CARRIER outbound chosen
        // above.
        val wireGuardEndpoint = if (profile != null && wireGuard != null) {
            wireGuardEndpoint(profile, wireGuard)
        } else null
        // The HTTPS UDP relay needs Hysteria or WireGuard, and requireNotNull demands a carrier.
        // The relay dials port 443 at the node endpoint, forwards to profile.port and
        // authenticates with the profile UUID.
        val udpRelay = if (profile != null && profile.httpsUdpPath != null) {
            require(profile.hysteria != null || wireGuard != null)
            val carrierObject = requireNotNull(carrier)
            // The carrier is dialed through the HTTPS UDP relay.
            carrierObject.put("detour", "https-udp")
            carrierObject.put("connect_timeout", "20s")
            // This pairs with hysteriaOutbound, which writes a rate only when the measured speed
            // is above zero.
            if (profile.hysteria != null) {
                // Fill in only the rates that are left unset.
                if (speed.downKbps == 0) carrierObject.put("down_mbps", 4)
                if (speed.upKbps == 0) carrierObject.put("up_mbps", 1)
            }
            // way picks the relay variant by carrier type, and reliable is written only when true.
            // The TLS server name is the node endpoint with surrounding brackets removed, so
            // "[2001:db8::1]" becomes "2001:db8::1".
            JSONObject()
                .put("type", "sang-https-udp")
                .put("tag", "https-udp")
                .put("server", nodeEndpoint(policy, profile))
                .put("server_port", 443)
                .put("target_port", profile.port)
                .put("path", profile.httpsUdpPath)
                .put("password", profile.uuid.toString())
                .put(
                    "way",
                    if (wireGuard != null) "lazurite" else "obsidian",
                )
                .apply {
                    if (profile.httpsUdpReliable) {
                        put("reliable", true)
                    }
                }
                .put(
                    "tls",
                    JSONObject()
                        .put("enabled", true)
                        .put("insecure", false)
                        .put(
                            "server_name",
                            nodeEndpoint(policy, profile)
                                .removeSurrounding("[", "]"),
                        )
                        .put("min_version", "1.3")
                        .put("alpn", arr(listOf("http/1.1")))
                        .apply {
                            // Classic TLS restricts the relay handshake to X25519.
                            if (classicTls) {
                                put(
                                    "curve_preferences",
                                    arr(listOf("X25519")),
                                )
                            }
                        },
                )
        } else null
        // DNS rules mirror the route rejects in the same order: protected domains, blocked
        // domains, then content filters.
        val dnsRules = JSONArray()
        protectedDomainRules.forEach {
            dnsRules.put(
                matchDomains(JSONObject(), listOf(it.domain))
                    .put("action", "reject"),
            )
        }
        if (policy.blockedDomains.isNotEmpty()) {
            dnsRules.put(
                matchDomains(
                    JSONObject(),
                    policy.blockedDomains.sorted(),
                ).put("action", "reject"),
            )
        }
        if (activeFilters.isNotEmpty()) {
            dnsRules.put(
                filterMatch(activeFilters, policy, packageUids)
                    .put("action", "reject"),
            )
        }
        // Safe search rules follow the rejects, and its server is added to the server list later.
        if (policy.filterEnabled(ContentFilter.SAFE_SEARCH)) {
            SafeSearch.addDnsRules(dnsRules)
        }
        policy.domainRules
            .filterNot(protectedDomainRules::contains)
            .sortedByDescending { DomainName.specificity(it.domain) }
            .forEach {
                // A domain resolves locally when it routes DIRECT or while proxy routes fall back
                // to direct; otherwise it uses the remote resolver. Example: a PROXY domain uses
                // remote while healthy, and local when unhealthy in OFF mode.
                val domainResolver =
                    if (
                        it.route == Route.DIRECT ||
                        sensitiveProxyEnabled
                    ) "local"
                    else "remote"
                dnsRules.put(
                    matchDomains(JSONObject(), listOf(it.domain))
                        .put("action", "route")
                        .put("server", domainResolver),
                )
            }
        // In direct-only fallback, DIRECT-routed apps that are not sensitive resolve locally;
        // sensitive UIDs are left out of this rule.
        if (directOnly) {
            val exemptUids =
                routesByUid.filterValues { it == Route.DIRECT }.keys -
                    sensitiveUids
            if (exemptUids.isNotEmpty()) {
                dnsRules.put(
                    JSONObject()
                        .put("user_id", arr(exemptUids.sorted()))
                        .put("action", "route")
                        .put("server", "local"),
                )
            }
        }
        // This catch-all for address queries comes after every specific DNS rule.
        if (useEngineDns) {
            dnsRules.put(
                JSONObject()
                    .put(
                        "query_type",
                        arr(listOf("A", "AAAA")),
                    )
                    .put("action", "route")
                    .put("server", "fake"),
            )
        }

        // Route rules resolve domains through the remote server unless a rule names another.
        val route = JSONObject()
            .put("auto_detect_interface", true)
            .put("find_process", true)
            .put("rules", rules)
            .put("default_domain_resolver", JSONObject().put("server", "remote"))
        // Rule sets are tagged by filter key. Without a profile they are read from the local file.
        // With a profile they are fetched remotely once a day through the proxy, starting from the
        // local file, over TLS 1.3 with a hybrid post-quantum curve, or X25519 under classic TLS.
        if (activeFilters.isNotEmpty()) {
            route.put(
                "rule_set",
                arr(activeFilters.map { filter ->
                    val path = availableContentPaths.getValue(filter.key)
                    if (!engineProfile) {
                        JSONObject()
                            .put("type", "local")
                            .put("tag", filter.key)
                            .put("format", "binary")
                            .put("path", path)
                    } else {
                        JSONObject()
                            .put("type", "remote")
                            .put("tag", filter.key)
                            .put("format", "binary")
                            .put(
                                "url",
                                "https://203.0.113.10/api/v1/content/rules/${filter.key}",
                            )
                            .put("initial_path", path)
                            .put("update_interval", "1d")
                            .put(
                                "http_client",
                                JSONObject()
                                    .put("engine", "go")
                                    .put("version", 1)
                                    .put(
                                        "detour",
                                        "proxy",
                                    )
                                    .put("connect_timeout", "10s")
                                    .put(
                                        "tls",
                                        JSONObject()
                                            .put("enabled", true)
                                            .put("min_version", "1.3")
                                            .put(
                                                "curve_preferences",
                                                arr(
                                                    listOf(
                                                        if (classicTls) {
                                                            "X25519"
                                                        } else {
                                                            "X25519MLKEM768"
                                                        },
                                                    ),
                                                ),
                                            ),
                                    ),
                            )
                    }
                }),
            )
        }
        // The tun takes all IPv4 and IPv6 routes with strict routing, and its own DNS handling is
        // off because route rules hijack DNS.
        val inbound = JSONObject()
            .put("type", "tun")
            .put("tag", "tun")
            .put("mtu", 1500)
            .put("address", arr(listOf("$IPV4/30", "$IPV6/126")))
            .put("auto_route", true)
            .put("strict_route", true)
            .put("route_address", arr(listOf("0.0.0.0/0", "::/0")))
            .put("stack", "gvisor")
            .put("dns_mode", "disabled")
        // The probe SOCKS inbound listens on loopback only and requires the probe user with the
        // caller's password.
        val probeInbound = JSONObject()
            .put("type", "socks")
            .put("tag", "probe")
            .put("listen", "127.0.0.1")
            .put("listen_port", PROBE_PORT)
            .put("users", arr(listOf(JSONObject().put("username", "probe").put("password", probePassword))))
        // The result is assembled as logging, DNS, inbounds, outbounds, optional endpoints and
        // route, followed by relay and cache adjustments to the finished object.
        return JSONObject()
            .put("log", JSONObject()
                .put("level", "warn")
                .put("output", "engine.log")
                .put("timestamp", true))
            .put("dns", JSONObject()
                .put(
                    "servers",
                    arr(
                        (if (useEngineDns) {
                            // With engine DNS every named server is the system resolver, and fake
                            // IPs come from the listed ranges. The tags are the same in both
                            // branches, so rules and outbounds can name them either way.
                            listOf(
                                JSONObject()
                                    .put("type", "local")
                                    .put("tag", "bootstrap"),
                                JSONObject()
                                    .put("type", "local")
                                    .put("tag", "remote"),
                                JSONObject()
                                    .put("type", "local")
                                    .put("tag", "local"),
                                JSONObject()
                                    .put("type", "fakeip")
                                    .put("tag", "fake")
                                    .put(
                                        "inet4_range",
                                        "198.18.0.0/15",
                                    )
                                    .put(
                                        "inet6_range",
                                        "fc00::/18",
                                    ),
                            )
                        } else {
                            // Otherwise, when a profile exists, bootstrap and remote are
                            // DNS-over-HTTPS servers and only remote goes through the proxy. local
                            // is always the system resolver.
                            listOf(
                                resolver(
                                    engineProfile,
                                    classicTls,
                                    "bootstrap",
                                    "direct",
                                ),
                                resolver(
                                    engineProfile,
                                    classicTls,
                                    "remote",
                                    "proxy",
                                ),
                                JSONObject()
                                    .put("type", "local")
                                    .put("tag", "local"),
                            )
                        }) + (speedTestUid?.let {
                            // Speed-test resolvers are added only alongside the speed-test rules.
                            listOf(
                                speedResolver("speed-dns", "1.1.1.1"),
                                speedResolver(
                                    "speed-dns-backup",
                                    "1.0.0.1",
                                ),
                            )
                        }.orEmpty()) + if (
                            policy.filterEnabled(ContentFilter.SAFE_SEARCH)
                        ) {
                            // Safe search brings its own server. The DNS final server is local
                            // when proxy routes go direct, or when direct-only mode has a DIRECT
                            // default; otherwise it is remote. Resolution is IPv4-only when
                            // WireGuard has no IPv6 address.
                            listOf(SafeSearch.server())
                        } else emptyList()
                    ),
                )
                .put("rules", dnsRules)
                .put(
                    "final",
                    if (
                        sensitiveProxyEnabled ||
                        (directOnly &&
                            policy.defaultRoute == Route.DIRECT)
                    ) "local" else "remote",
                )
                .put("reverse_mapping", true)
                .put("strategy", if (wireGuard != null && wireGuard.address6 == null) "ipv4_only" else "prefer_ipv4"))
            .put(
                "inbounds",
                arr(listOfNotNull(
                    inbound,
                    probeInbound,
                    speedTestUid?.let {
                        // The speed-test inbound reuses the probe password.
                        SpeedTestRouting.inbound(probePassword)
                    },
                )),
            )
            .put("outbounds", arr(listOfNotNull(
                carrier,
                udpRelay,
                JSONObject().put("type", "direct").put("tag", "direct"),
            )))
            .apply {
                // The endpoints section appears only with WireGuard.
                if (wireGuardEndpoint != null) {
                    put("endpoints", arr(listOf(wireGuardEndpoint)))
                }
            }
            .put("route", route)
            .apply {
                // Two-hop relay. The carrier is retagged relay-entry, or relay-carrier under
                // WireGuard, and a Shadowsocks exit with the default proxy tag is appended and
                // chained through relay-entry. Route rules that name proxy therefore reach the
                // exit by way of the entry. requireNotNull throws if the exit lacks Shadowsocks
                // options.
                val relay = profile?.indirect ?: return@apply
                val entry = requireNotNull(carrier)
                entry.put("tag", if (wireGuardEndpoint == null) "relay-entry" else "relay-carrier")
                if (wireGuardEndpoint != null) {
                    // With WireGuard, the endpoint is the relay entry and
                    // runs over the carrier.
                    wireGuardEndpoint.put("tag", "relay-entry")
                        .put("detour", "relay-carrier")
                }
                getJSONArray("outbounds").put(
                    shadowsocksOutbound(
                        policy,
                        relay.exit,
                        requireNotNull(relay.exit.shadowsocks),
                    ).put("detour", "relay-entry"),
                )
            }
            .apply {
                // A cache file is enabled only when rule sets are in use.
                if (activeFilters.isNotEmpty()) {
                    put(
                        "experimental",
                        JSONObject().put(
                            "cache_file",
                            JSONObject()
                                .put("enabled", true)
                                .put("cache_id", "content-v2"),
                        ),
                    )
                }
            }
            .toString()
    }

    /**
     * Wraps any collection as a JSON array.
     */
    private fun arr(values: Collection<Any?>) = JSONArray(values)

    /**
     * Every reject in this config uses the drop method.
     */
    private fun reject() = JSONObject().put("action", "reject").put("method", "drop")

    /**
     * BLOCK rejects, and so does PROXY in direct-only mode. Otherwise the outbound is proxy only
     * for PROXY with a profile and without the sensitive fallback; DIRECT and every other case go
     * direct. Example: PROXY with a profile in unhealthy OFF mode goes direct.
     */
    private fun route(
        directOnly: Boolean,
        hasProfile: Boolean,
        sensitiveProxyEnabled: Boolean,
        route: Route,
    ) = if (
        route == Route.BLOCK ||
        (route == Route.PROXY && directOnly)
    ) {
        reject()
    } else {
        JSONObject()
            .put("action", "route")
            .put(
                "outbound",
                if (
                    route == Route.PROXY &&
                    hasProfile &&
                    !sensitiveProxyEnabled
                ) "proxy" else "direct",
            )
    }

    /**
     * Plain domains match as suffixes, and those containing '*' become regexes from
     * DomainName.wildcardRegex, which drops any it returns null for. For example, ["a.com",
     * "*.b.com"] gives domain_suffix ["a.com"] and one domain_regex. The given rule is changed in
     * place and returned.
     */
    private fun matchDomains(rule: JSONObject, domains: List<String>): JSONObject {
        val (wildcards, exact) = domains.partition { it.contains('*') }
        if (exact.isNotEmpty()) rule.put("domain_suffix", arr(exact))
        if (wildcards.isNotEmpty()) {
            rule.put(
                "domain_regex",
                arr(wildcards.mapNotNull { DomainName.wildcardRegex(it) }),
            )
        }
        return rule
    }

    /**
     * Returns the bare rule_set match when it is the only clause. With allowed domains or exempt
     * UIDs it becomes a logical AND with inverted clauses, so a hit counts only for a domain not
     * allowed and a UID not exempt. Passing includeExemptions=false omits the UID clause.
     */
    private fun filterMatch(
        filters: List<ContentFilter>,
        policy: Policy,
        packageUids: Map<String, Int>,
        includeExemptions: Boolean = true,
    ): JSONObject {
        val match = JSONObject().put(
            "rule_set",
            arr(filters.map { it.key }),
        )
        val exemptions = if (includeExemptions) {
            // Exempt packages with no known UID are skipped.
            policy.filterExemptApps.mapNotNull(packageUids::get)
                .distinct().sorted()
        } else emptyList()
        val clauses = buildList {
            add(match)
            if (policy.allowedDomains.isNotEmpty()) {
                add(
                    matchDomains(
                        JSONObject(),
                        policy.allowedDomains.sorted(),
                    ).put("invert", true),
                )
            }
            if (exemptions.isNotEmpty()) {
                add(
                    JSONObject()
                        .put("user_id", arr(exemptions))
                        .put("invert", true),
                )
            }
        }
        return if (clauses.size == 1) match else JSONObject()
            .put("type", "logical").put("mode", "and")
            .put("rules", arr(clauses))
    }

    /**
     * Uses the node's IPv6 address only in IPV6 mode and only when the profile has one; otherwise
     * it uses the server field.
     */
    private fun nodeEndpoint(policy: Policy, profile: VlessProfile): String {
        val ipv6 = profile.nodeIPv6
        return if (policy.nodeIpMode == NodeIpMode.IPV6 && ipv6 != null) ipv6 else profile.server
    }

    private fun vlessOutbound(
        classicTls: Boolean,
        cdnEch: String?,
        cdnEdge: String,
        policy: Policy,
        profile: VlessProfile,
    ): JSONObject {
        val reality = profile.reality
        val tls = JSONObject().put("enabled", true).put("server_name", profile.serverName)
            .put("insecure", false)
        if (classicTls && reality == null) {
            // Classic TLS offers X25519 only.
            tls.put("curve_preferences", arr(listOf("X25519")))
        }
        // ECH applies only to CDN profiles, and only when an ECH config is supplied. The config is
        // wrapped in PEM-style markers.
        val effectiveCdnEch = if (profile.cdn) cdnEch else null
        effectiveCdnEch?.let {
            tls.put(
                "ech",
                JSONObject()
                    .put("enabled", true)
                    .put(
                        "config",
                        arr(
                            listOf(
                                "-----BEGIN ECH CONFIGS-----",
                                it,
                                "-----END ECH CONFIGS-----",
                            ),
                        ),
                    ),
            )
        }
        // uTLS needs a fingerprint and either classic TLS off or Reality on. Under classic TLS the
        // profile fingerprint is replaced with firefox.
        profile.fingerprint?.takeIf {
            (!classicTls || reality != null) && effectiveCdnEch == null
        }?.let {
            // uTLS is left out when ECH is in use.
            tls.put("utls", JSONObject()
                .put("enabled", true)
                .put("fingerprint", if (classicTls) "firefox" else it))
        }
        // Reality carries its public key and short ID and no ALPN, while plain TLS carries the
        // profile's ALPN list.
        if (reality != null) {
            tls.put("reality", JSONObject()
                .put("enabled", true)
                .put("public_key", reality.publicKey)
                .put("short_id", reality.shortId))
        } else {
            tls.put("alpn", arr(profile.alpn))
        }
        // CDN profiles dial the edge address and all others dial the node endpoint. The server
        // name resolves through bootstrap with the strategy for the node IP mode.
        val outbound = JSONObject()
            .put("type", "vless")
            .put("tag", "proxy")
            .put("server", if (profile.cdn) cdnEdge else nodeEndpoint(policy, profile))
            .put("server_port", profile.port)
            .put("uuid", profile.uuid.toString())
            .put("tls", tls)
            .put("connect_timeout", "8s")
            .put(
                "domain_resolver",
                JSONObject()
                    .put("server", "bootstrap")
                    .put("strategy", policy.nodeIpMode.strategy()),
            )
        // Reality uses the vision flow with xudp packet encoding; otherwise a WebSocket transport
        // carries the profile's path and Host header.
        if (reality != null) {
            outbound.put("flow", "xtls-rprx-vision").put("packet_encoding", "xudp")
        } else {
            outbound.put("transport", JSONObject()
                .put("type", "ws")
                .put("path", profile.websocketPath)
                .put("headers", JSONObject().put("Host", profile.websocketHost)))
        }
        return outbound
    }

    private fun hysteriaOutbound(
        policy: Policy,
        profile: VlessProfile,
        hysteria: HysteriaOptions,
        speed: LineSpeed = LineSpeed(),
    ): JSONObject {
        // spkiSha256 is read as hex, two characters per byte, then Base64-encoded for the pin. For
        // example, "0aff" becomes bytes 0x0a and 0xff. A non-hex character makes toInt throw.
        val fingerprint = hysteria.spkiSha256.chunked(2)
            .map { it.toInt(16).toByte() }.toByteArray()
        return JSONObject()
            .put("type", "hysteria2")
            .put("tag", "proxy")
            .put("server", nodeEndpoint(policy, profile))
            .put("server_port", profile.port)
            .put("password", profile.uuid.toString())
            .put("tls", JSONObject()
                .put("enabled", true)
                .put("server_name", profile.serverName)
                .put("alpn", arr(listOf("h3")))
                .put(
                    "certificate_public_key_sha256",
                    arr(
                        listOf(
                            Base64.getEncoder()
                                .encodeToString(
                                    fingerprint,
                                ),
                        ),
                    ),
                ))
            .put("connect_timeout", "8s")
            .put(
                "domain_resolver",
                JSONObject()
                    .put("server", "bootstrap")
                    .put("strategy", policy.nodeIpMode.strategy()),
            )
            .apply {
                hysteria.salamanderPassword?.let {
                    put(
                        "obfs",
                        JSONObject()
                            .put("type", "salamander")
                            .put("password", it),
                    )
                }
                if (speed.downKbps > 0) {
                    put(
                        "down_mbps",
                        LineSpeed.engineRate(speed.downKbps),
                    )
                }
                if (speed.upKbps > 0) {
                    put(
                        "up_mbps",
                        LineSpeed.engineRate(speed.upKbps),
                    )
                }
            }
    }

    /**
     * Uses a fixed 2022 cipher and a password derived from the profile UUID. A dnstunnel profile
     * replaces any plugin with sang-dnstt, forces TCP and resolves its server through bootstrap.
     */
    private fun shadowsocksOutbound(
        policy: Policy,
        profile: VlessProfile,
        shadowsocks: ShadowsocksOptions,
        tag: String = "proxy",
    ): JSONObject = JSONObject()
        .put("type", "shadowsocks")
        .put("tag", tag)
        .put("server", nodeEndpoint(policy, profile))
        .put("server_port", profile.port)
        .put("method", "2022-blake3-aes-128-gcm")
        .put("password", shadowsocks.password(profile.uuid))
        .put(
            "domain_resolver",
            JSONObject()
                .put("server", "bootstrap")
                .put("strategy", policy.nodeIpMode.strategy()),
        )
        .apply {
            if (shadowsocks.plugin != null) {
                put("plugin", shadowsocks.plugin)
                    .put(
                        "plugin_opts",
                        shadowsocks.pluginOpts,
                    )
            }
            profile.dnstunnel?.let { dnstunnel ->
                put("plugin", "sang-dnstt")
                    .put(
                        "plugin_opts",
                        dnstunnel.pluginOpts(profile.server),
                    )
                    .put("network", "tcp")
                    .put(
                        "domain_resolver",
                        JSONObject()
                            .put("server", "bootstrap")
                            .put(
                                "strategy",
                                policy.nodeIpMode.strategy(),
                            ),
                    )
            }
        }

/**
 * Addresses are a /32 plus an optional /128. The single peer takes all IPv4 and IPv6 traffic with
 * a 25-second keepalive, and the endpoint detours over the CARRIER outbound.
 */
private fun wireGuardEndpoint(profile: VlessProfile, wg: WireGuardOptions) = JSONObject()
    .put("type", "wireguard")
    .put("tag", "proxy")
    .put("mtu", wg.mtu)
    .put("address", arr(listOfNotNull("${wg.address}/32", wg.address6?.let { "$it/128" })))
    .put("private_key", wg.privateKey)
    .put("peers", arr(listOf(JSONObject()
        .put("address", wg.endpointHost)
        .put("port", wg.endpointPort)
        .put("public_key", wg.nodePublicKey)
        .put("pre_shared_key", wg.presharedKey)
        .put("allowed_ips", arr(listOf("0.0.0.0/0", "::/0")))
        .put("persistent_keepalive_interval", 25))))
    .put("detour", CARRIER)

    /**
     * The profile server is the zone, and the tuning values are fixed. Resolvers and country are
     * written only when present.
     */
    private fun soarOutbound(profile: VlessProfile, soar: SoarOptions) = JSONObject()
        .put("type", "soar")
        .put("tag", "proxy")
        .put("zone", profile.server)
        .put("server_key", soar.serverKey())
        .put("tcp", "auto")
        .put("discovery_want", 2)
        .put("discovery_concurrency", 2)
        .put("discovery_pace_ms", 1_000)
        .put("safe_qname", 101)
        .put("max_qname", 253)
        .put("max_answer", 1_232)
        .put("hold_ms", 500)
        .put("max_inflight", 128)
        .put("max_path_window", 32)
        .put("max_streams", 128)
        .put("stream_window_kib", 256)
        .put("send_buffer_kib", 64)
        .put("session_idle_seconds", 90)
        .apply {
            if (soar.resolvers.isNotEmpty()) put("resolvers", arr(soar.resolvers))
            soar.country?.let { put("country", it) }
        }

    /**
     * The profile server is passed as the zone.
     */
    private fun sangdnsOutbound(dns: DnsEngineOptions, zone: String) = JSONObject()
        .put("type", "sangdns")
        .put("tag", "proxy")
        .put("engine", dns.kind)
        .put("zone", zone)
        .put("key", dns.keyHex)
        .put("method", dns.method)
        .put("resolvers", arr(dns.resolvers))

    /**
     * Without a profile the resolver is the system one. With a profile it is DNS over HTTPS to a
     * fixed public resolver, routed through the proxy only when detour is proxy. Classic TLS
     * restricts its curve to X25519.
     */
    private fun resolver(
        hasProfile: Boolean,
        classicTls: Boolean,
        tag: String,
        detour: String,
    ) = if (!hasProfile) {
        JSONObject().put("type", "local").put("tag", tag)
    } else JSONObject()
        .put("type", "https")
        .put("tag", tag)
        .put("server", "1.1.1.1")
        .put("server_port", 443)
        .put("path", "/dns-query")
        .put("tls", JSONObject()
            .put("enabled", true)
            .put("server_name", "cloudflare-dns.com")
            .apply {
                if (classicTls) put("curve_preferences", arr(listOf("X25519")))
            })
        .apply { if (detour == "proxy") put("detour", detour) }

    /**
     * Speed-test DNS over HTTPS always uses TLS 1.3 and the hybrid post-quantum curve, whatever
     * the classic TLS setting.
     */
    private fun speedResolver(tag: String, server: String) =
        JSONObject()
            .put("type", "https")
            .put("tag", tag)
            .put("server", server)
            .put("server_port", 443)
            .put("path", "/dns-query")
            .put(
                "tls",
                JSONObject()
                    .put("enabled", true)
                    .put(
                        "server_name",
                        "cloudflare-dns.com",
                    )
                    .put("min_version", "1.3")
                    .put(
                        "curve_preferences",
                        arr(listOf("X25519MLKEM768")),
                    ),
            )
}
