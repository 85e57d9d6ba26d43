// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the config validation
// behind Libbox.checkConfig. It parses the JSON and checks the structure and every cross reference
// (tags, outbounds, DNS servers, rule sets, actions); it throws with a message naming the first fault.
package io.nekohasekai.libbox;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigCheck {
    private static final List<String> INBOUNDS = Arrays.asList("tun", "socks", "mixed", "http", "direct");
    // The sing-box outbound types plus the custom ones the app's configs use; the stand-in validates
    // them all, whether or not it can speak them.
    private static final List<String> OUTBOUNDS = Arrays.asList("direct", "block", "socks", "http",
        "shadowsocks", "vmess", "trojan", "vless", "hysteria", "hysteria2", "tuic", "shadowtls", "ssh",
        "tor", "anytls", "selector", "urltest", "soar", "sangdns", "sang-https-udp");
    private static final List<String> ENDPOINTS = Arrays.asList("wireguard", "tailscale");
    private static final List<String> DNS_SERVERS = Arrays.asList("local", "hosts", "tcp", "udp", "tls",
        "quic", "https", "h3", "dhcp", "fakeip", "tailscale", "resolved");
    private static final List<String> ROUTE_ACTIONS = Arrays.asList("route", "route-options", "reject",
        "sniff", "hijack-dns", "resolve");
    private static final List<String> DNS_ACTIONS = Arrays.asList("route", "route-options", "reject", "predefined");

    private final Set<String> outbounds = new HashSet<>();
    private final Set<String> servers = new HashSet<>();
    private final Set<String> ruleSets = new HashSet<>();

    private ConfigCheck() {
    }

    static JSONObject check(String content) throws JSONException {
        JSONObject config = new JSONObject(content);
        new ConfigCheck().run(config);
        return config;
    }

    /**
     * Only the keys read below are checked, and any other field passes unnoticed, unlike sing-box,
     * which fails to decode a config that holds an unknown field.
     */
    private void run(JSONObject config) throws JSONException {
        Set<String> inbounds = new HashSet<>();
        for (JSONObject inbound : objects(config, "inbounds")) {
            typed(inbound, "inbound", INBOUNDS, inbounds);
            if (!inbound.getString("type").equals("tun")) {
                int port = inbound.optInt("listen_port", 0);
                require(port > 0 && port < 65536, "inbound " + inbound.getString("tag") + ": listen_port " + port);
            }
        }
        for (JSONObject outbound : objects(config, "outbounds")) typed(outbound, "outbound", OUTBOUNDS, outbounds);
        for (JSONObject endpoint : objects(config, "endpoints")) typed(endpoint, "endpoint", ENDPOINTS, outbounds);
        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            for (JSONObject set : objects(route, "rule_set")) {
                require(set.has("tag"), "rule_set without tag");
                String tag = set.getString("tag");
                require(ruleSets.add(tag), "duplicate rule_set tag " + tag);
                String type = set.optString("type");
                if (type.equals("local")) {
                    require(new File(set.optString("path")).isFile(), "rule_set " + tag + ": missing local file");
                } else {
                    require(type.equals("remote") && !set.optString("url").isEmpty(), "rule_set " + tag + ": type " + type);
                    JSONObject client = set.optJSONObject("http_client");
                    if (client != null && client.has("detour")) outbound(client.getString("detour"), "rule_set " + tag);
                    if (set.has("download_detour")) outbound(set.getString("download_detour"), "rule_set " + tag);
                }
            }
        }
        JSONObject dns = config.optJSONObject("dns");
        if (dns != null) {
            for (JSONObject server : objects(dns, "servers")) typed(server, "dns server", DNS_SERVERS, servers);
            for (JSONObject server : objects(dns, "servers")) detour(server);
            for (JSONObject rule : objects(dns, "rules")) rule(rule, "dns rule", DNS_ACTIONS);
            if (dns.has("final")) server(dns.getString("final"), "dns.final");
        }
        if (route != null) {
            for (JSONObject rule : objects(route, "rules")) rule(rule, "route rule", ROUTE_ACTIONS);
            if (route.has("final")) outbound(route.getString("final"), "route.final");
            resolver(route.opt("default_domain_resolver"), "route.default_domain_resolver");
        }
        for (JSONObject outbound : objects(config, "outbounds")) detour(outbound);
        for (JSONObject endpoint : objects(config, "endpoints")) detour(endpoint);
    }

    private void typed(JSONObject item, String kind, List<String> known, Set<String> tags) throws JSONException {
        require(item.has("type") && item.has("tag"), kind + " without type or tag");
        String tag = item.getString("tag");
        require(known.contains(item.getString("type")), kind + " " + tag + ": unknown type " + item.getString("type"));
        require(tags.add(tag), "duplicate " + kind + " tag " + tag);
    }

    private void detour(JSONObject item) throws JSONException {
        String tag = item.optString("tag");
        if (item.has("detour")) {
            require(!item.getString("detour").equals(tag), tag + ": detour to itself");
            outbound(item.getString("detour"), tag);
        }
        resolver(item.opt("domain_resolver"), tag + ".domain_resolver");
    }

    private void rule(JSONObject rule, String kind, List<String> actions) throws JSONException {
        String action = rule.optString("action", "route");
        require(actions.contains(action), kind + ": unknown action " + action);
        condition(rule, kind);
        boolean dns = actions == DNS_ACTIONS;
        if (action.equals("route")) {
            if (dns) server(rule.optString("server"), kind);
            else outbound(rule.optString("outbound"), kind);
        }
        if (!dns && action.equals("resolve") && rule.has("server")) server(rule.getString("server"), kind);
    }

    private void condition(JSONObject rule, String kind) throws JSONException {
        if (rule.optString("type").equals("logical")) {
            require(rule.optString("mode").equals("and") || rule.optString("mode").equals("or"), kind + ": logical mode");
            JSONArray inner = rule.optJSONArray("rules");
            require(inner != null && inner.length() > 0, kind + ": empty logical rule");
            for (int i = 0; i < inner.length(); i++) condition(inner.getJSONObject(i), kind);
            return;
        }
        JSONArray sets = rule.optJSONArray("rule_set");
        if (sets == null && rule.has("rule_set")) sets = new JSONArray().put(rule.getString("rule_set"));
        if (sets != null) {
            for (int i = 0; i < sets.length(); i++) require(ruleSets.contains(sets.getString(i)), kind + ": unknown rule_set " + sets.getString(i));
        }
        JSONArray regexes = rule.optJSONArray("domain_regex");
        if (regexes != null) {
            // Each pattern is compiled with Java's regex syntax, which accepts forms such as
            // lookaround and backreferences that sing-box, using Go's RE2-based regexp, rejects. A
            // bad pattern escapes as PatternSyntaxException without the "invalid config:" prefix
            // that require adds.
            for (int i = 0; i < regexes.length(); i++) java.util.regex.Pattern.compile(regexes.getString(i));
        }
    }

    private void resolver(Object value, String where) throws JSONException {
        if (value instanceof String) server((String) value, where);
        else if (value instanceof JSONObject) server(((JSONObject) value).optString("server"), where);
    }

    private void outbound(String tag, String where) throws JSONException {
        require(outbounds.contains(tag), where + ": unknown outbound " + tag);
    }

    private void server(String tag, String where) throws JSONException {
        require(servers.contains(tag), where + ": unknown dns server " + tag);
    }

    private static JSONObject[] objects(JSONObject parent, String key) throws JSONException {
        JSONArray array = parent.optJSONArray(key);
        if (array == null) {
            require(!parent.has(key), key + " is not a list");
            return new JSONObject[0];
        }
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++) items[i] = array.getJSONObject(i);
        return items;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException("invalid config: " + message);
    }
}
