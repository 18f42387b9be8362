/*
 * Derives routing settings from stored preferences and SplitRoutes, validates subscription links,
 * and builds the sing-box configuration JSON. appMode, apps and domains read the current
 * split-routing choice. routingKey folds them into one string, so a change in any of them changes
 * the key. box turns an outbound plus route targets into a full config in which listed targets
 * take one route and everything else takes the other.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VpnSettings {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("state", Context.MODE_PRIVATE);
    }

    static String appMode(Context context) {
        String profile = SplitRoutes.mode(context);
        // Named split-routing profiles override the stored app_mode; any other profile falls back
        // to it, which defaults to "all".
        if ("vpn_selected".equals(profile)) return "include";
        if ("direct_selected".equals(profile)) return "exclude";
        if ("full".equals(profile)) return "all";
        return prefs(context).getString("app_mode", "all");
    }

    static Set<String> apps(Context context) {
        return SplitRoutes.packages(context);
    }

    static List<String> domains(Context context) {
        // When sites are switched off the list is empty; otherwise the disabled set for the
        // current mode is removed from the site list.
        if (!SplitRoutes.sitesEnabled(context)) return Collections.emptyList();
        var values = SplitRoutes.sites(context);
        values.removeAll(prefs(context).getStringSet(
            SplitRoutes.disabledKey(SplitRoutes.mode(context)), Collections.emptySet()));
        return values;
    }

    static List<String> parseDomains(String text) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Splits on runs of whitespace, commas and semicolons; a leading separator produces an
        // empty first token, which is skipped.
        for (String raw : text.split("[\\s,;]+")) {
            if (raw.isEmpty()) continue;
            // Only bare hosts are accepted here; anything with a scheme or path is rejected rather
            // than normalized.
            if (raw.contains("://") || raw.contains("/")) throw new IllegalArgumentException("Stored route must be normalized");
            values.add(RouteTarget.normalize(raw));
        }
        // The limit applies after normalization and deduplication, so repeated entries do not
        // count twice.
        if (values.size() > SplitRoutes.LIMIT) throw new IllegalArgumentException("Too many domains");
        return new ArrayList<>(values);
    }

    static String routingKey(Context context) {
        ArrayList<String> values = new ArrayList<>(apps(context));
        // Sorting makes the key independent of set iteration order, giving for example
        // "vpn_selected|include|a.app,b.app|example.com".
        Collections.sort(values);
        return SplitRoutes.mode(context) + "|" + appMode(context) + "|"
            + String.join(",", values) + "|" + String.join(",", domains(context));
    }

    static String subscription(String input) {
        var url = input.trim();
        if (url.startsWith("meshok://import") || url.startsWith("hive://import")) {
            // Deep links carry the real subscription address in their url parameter; a link
            // without it is rejected.
            url = Uri.parse(url).getQueryParameter("url");
            if (url == null) throw new IllegalArgumentException();
        }
        var uri = URI.create(url);
        // Accepts only https to one fixed host, on the default port or 443, with no user info,
        // query or fragment. The path must be /sub/ or /app-sub/ followed by exactly 43 URL-safe
        // base64 characters; anything else throws.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"vpn.service.example".equalsIgnoreCase(uri.getHost()) ||
            uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) ||
            uri.getQuery() != null || uri.getFragment() != null ||
            !uri.getRawPath().matches("/(?:app-sub|sub)/[A-Za-z0-9_-]{43}"))
            throw new IllegalArgumentException();
        return url;
    }

    static JSONObject box(JSONObject outbound, List<String> domains) throws JSONException {
        return box(outbound, domains, false, Collections.emptySet(), null);
    }

    static JSONObject box(JSONObject outbound, List<String> targets,
                          boolean exclude, Set<String> packages, String localDns) throws JSONException {
        var config = new JSONObject("""
            {"log":{"disabled":true},"dns":{"servers":[{"type":"udp","tag":"dns","server":"1.1.1.1","detour":"proxy"},{"type":"udp","tag":"local-dns","server":"1.1.1.1"}],"strategy":"ipv4_only","final":"dns"},"inbounds":[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30","fd19::1/126"],"stack":"gvisor","auto_route":true}],"route":{"rules":[{"action":"sniff"},{"protocol":"dns","action":"hijack-dns"},{"domain":["api.ipify.org","www.gstatic.com","cp.cloudflare.com"],"action":"route","outbound":"proxy"}],"final":"proxy","auto_detect_interface":true}}
            """);
        config.getJSONObject("route").getJSONArray("rules").put(new JSONObject()
            .put("ip_cidr", new JSONArray().put("1.1.1.1/32")).put("port", 443)
            .put("action", "route").put("outbound", "proxy"));
        config.put("outbounds", new JSONArray().put(outbound)
            .put(new JSONObject().put("type", "direct").put("tag", "direct")));
        var domains = new ArrayList<String>();
        var cidrs = new ArrayList<String>();
        for (String target : targets) {
            if (RouteTarget.ip(target)) cidrs.add(target + (target.contains(":") ? "/128" : "/32"));
            else domains.add(target);
        }
        var route = config.getJSONObject("route");
        var dns = config.getJSONObject("dns");
        var rules = route.getJSONArray("rules");
        var dnsRules = new JSONArray();
        // Listed targets go the opposite way from the default route. With exclude false, the
        // default is proxy and targets go direct using local-dns. With exclude true, the default
        // is direct and targets go through proxy using the proxied dns server.
        var outside = exclude ? "proxy" : "direct";
        var locally = exclude ? "dns" : "local-dns";
        // Index 1 is the template's local-dns entry, so only the direct resolver is replaced.
        if (localDns != null) dns.getJSONArray("servers").getJSONObject(1).put("server", localDns);
        if (exclude) {
            route.put("final", "direct");
            dns.put("final", "local-dns");
            // Index 2 is the probe-domain rule; its domains keep resolving through the proxied
            // server even though the default DNS becomes local.
            dnsRules.put(new JSONObject().put("domain", rules.getJSONObject(2).getJSONArray("domain"))
                .put("server", "dns"));
            if (!packages.isEmpty()) {
                // A TreeSet sorts the packages, so the same set always produces the same config.
                var selected = new JSONArray(new TreeSet<>(packages));
                rules.put(new JSONObject().put("package_name", selected).put("outbound", "proxy"));
                dnsRules.put(new JSONObject().put("package_name", selected).put("server", "dns"));
            }
        }
        if (!domains.isEmpty()) {
            // Reverse mapping lets connections to addresses resolved from these domains be matched
            // back to their names by the domain rules.
            dns.put("reverse_mapping", true);
            rules.put(new JSONObject().put("domain_suffix", new JSONArray(domains))
                .put("action", "route").put("outbound", outside));
            dnsRules.put(new JSONObject().put("domain_suffix", new JSONArray(domains))
                .put("action", "route").put("server", locally));
        }
        // When there are no DNS rules, the rules key is left out and every query goes to the final
        // server.
        if (dnsRules.length() > 0) dns.put("rules", dnsRules);
        if (!cidrs.isEmpty()) rules.put(new JSONObject().put("ip_cidr", new JSONArray(cidrs))
            .put("action", "route").put("outbound", outside));
        return config;
    }
}
