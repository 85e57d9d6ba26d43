// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the route-rule evaluator
// for connections that reach the stand-in's SOCKS inbounds. It understands the conditions such a
// connection can match (inbound, auth_user, network, domain, domain_suffix, domain_keyword,
// domain_regex, ip_cidr, port, clash_mode, user_id, logical and/or, invert) and the actions route,
// reject, resolve, sniff, hijack-dns and route-options. A rule with any other condition (rule_set,
// protocol, source...) does not match.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class RouteRules {
    /** One connection as the rules see it. */
    static final class Request {
        final String inbound, user, host;
        final int port, uid;

        Request(String inbound, String user, String host, int port, int uid) {
            this.inbound = inbound;
            this.user = user;
            this.host = host;
            this.port = port;
            this.uid = uid;
        }
    }

    private static final List<String> NOT_CONDITIONS = Arrays.asList("action", "outbound", "method", "no_drop",
        "server", "strategy", "timeout", "sniffer", "override_address", "override_port", "udp_disable_domain_unmapping",
        "udp_connect", "udp_timeout", "tls_fragment", "tls_record_fragment", "type", "mode", "rules", "invert");

    private final JSONArray rules;
    private final String fallback;

    RouteRules(JSONObject route, String firstOutbound) {
        JSONArray declared = route == null ? null : route.optJSONArray("rules");
        rules = declared == null ? new JSONArray() : declared;
        fallback = route == null ? firstOutbound : route.optString("final", firstOutbound);
    }

    /** The outbound tag the connection goes to, or null when a rule rejects it. */
    String decide(Request request, String clashMode) {
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (!matches(rule, request, clashMode)) continue;
            String action = rule.optString("action", "route");
            if (action.equals("reject")) return null;
            if (action.equals("route")) return rule.optString("outbound");
            // resolve, sniff, hijack-dns (nothing to hijack on a SOCKS TCP stream) and route-options
            // fall through to the next rule.
        }
        return fallback;
    }

    private static boolean matches(JSONObject rule, Request request, String clashMode) {
        boolean result;
        if (rule.optString("type").equals("logical")) {
            JSONArray inner = rule.optJSONArray("rules");
            boolean and = rule.optString("mode").equals("and");
            result = and;
            for (int i = 0; i < inner.length(); i++) {
                boolean one = matches(inner.optJSONObject(i), request, clashMode);
                if (and ? !one : one) {
                    result = one;
                    break;
                }
            }
        } else {
            result = conditions(rule, request, clashMode);
        }
        return rule.optBoolean("invert", false) != result;
    }

    private static boolean conditions(JSONObject rule, Request request, String clashMode) {
        Boolean address = null;
        for (java.util.Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (NOT_CONDITIONS.contains(key)) continue;
            switch (key) {
                case "inbound":
                    if (!list(rule, key).contains(request.inbound)) return false;
                    break;
                case "auth_user":
                    if (!list(rule, key).contains(request.user)) return false;
                    break;
                case "network":
                    // Every request is taken as TCP, so this holds only when the list names tcp;
                    // sing-box tests the connection's own network, so there a udp entry also
                    // matches UDP traffic.
                    if (!list(rule, key).contains("tcp")) return false;
                    break;
                case "clash_mode":
                    if (!rule.optString(key).equalsIgnoreCase(clashMode)) return false;
                    break;
                case "port":
                    if (!list(rule, key).contains(String.valueOf(request.port))) return false;
                    break;
                case "user_id":
                    if (!list(rule, key).contains(String.valueOf(request.uid))) return false;
                    break;
                case "domain":
                case "domain_suffix":
                case "domain_keyword":
                case "domain_regex":
                case "ip_cidr":
                    // The destination-address conditions match when any of them does.
                    address = (address != null && address) || destination(key, list(rule, key), request.host);
                    break;
                default:
                    return false;
            }
        }
        return address == null || address;
    }

    private static boolean destination(String key, List<String> values, String host) {
        boolean ip = Dialer.literal(host);
        String name = host.toLowerCase(Locale.ROOT);
        for (String value : values) {
            String v = value.toLowerCase(Locale.ROOT);
            switch (key) {
                case "domain":
                    if (!ip && name.equals(v)) return true;
                    break;
                case "domain_suffix":
                    if (!ip && (name.equals(v) || name.endsWith(v.startsWith(".") ? v : "." + v))) return true;
                    break;
                case "domain_keyword":
                    if (!ip && name.contains(v)) return true;
                    break;
                case "domain_regex":
                    // Compiled with java.util.regex and tried on the host as given, not
                    // lowercased; sing-box compiles with Go's RE2-based regexp, which rejects the
                    // lookaround and backreferences that Java accepts.
                    if (!ip && Pattern.compile(value).matcher(host).find()) return true;
                    break;
                default:
                    if (ip && inCidr(host, value)) return true;
            }
        }
        return false;
    }

    private static boolean inCidr(String host, String cidr) {
        try {
            int slash = cidr.indexOf('/');
            byte[] network = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash)).getAddress();
            byte[] address = InetAddress.getByName(host).getAddress();
            if (network.length != address.length) return false;
            int bits = slash < 0 ? network.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((network[i / 8] & mask) != (address[i / 8] & mask)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<String> list(JSONObject rule, String key) {
        JSONArray array = rule.optJSONArray(key);
        if (array == null) return Arrays.asList(String.valueOf(rule.opt(key)));
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = String.valueOf(array.opt(i));
        return Arrays.asList(values);
    }
}
