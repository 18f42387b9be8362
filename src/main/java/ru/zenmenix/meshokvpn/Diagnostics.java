/*
 * Keeps an in-memory ring of at most 80 timestamped diagnostic lines and turns exceptions into
 * short reason codes. Each recording method formats the current local time as HH:mm:ss, appends
 * one line joined with " · ", and drops the oldest lines beyond 80. text returns the lines oldest
 * first, joined with newlines, which DiagnosticReport splits back into events. Caller strings
 * reach the buffer only after they match a pattern or an allow-list.
 */
package ru.zenmenix.meshokvpn;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;

final class Diagnostics {
    /**
     * Every method that touches this deque is static synchronized, so all access happens under the
     * class lock.
     */
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    static synchronized void event(String kind) {
        // A kind with any character outside a–z and underscore, or longer than 48 characters, is
        // silently dropped; "vpn_start" passes and "VPN" does not.
        if (!kind.matches("[a-z_]{1,48}")) return;
        events.add(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + " · " + kind);
        while (events.size() > 80) events.removeFirst();
    }

    static synchronized void connectedIn(long milliseconds) {
        // Negative durations are clamped to 0, so -5 records "0 ms".
        events.add(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date())
                + " · tunnel_verified · " + Math.max(0, milliseconds) + " ms");
        while (events.size() > 80) events.removeFirst();
    }

    static synchronized String text() { return String.join("\n", events); }

    // Only known kinds and reason codes enter diagnostics, never exception messages.
    static synchronized void failureEvent(String kind, Throwable error) {
        if (!Set.of(
                "catalog_fetch",
                "catalog_parse",
                "profile_selection",
                "profile_latency",
                "socket_bind"
        ).contains(kind)) return;
        events.add(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date())
                + " · " + kind + " · " + failure(error));
        while (events.size() > 80) events.removeFirst();
    }

    static synchronized void profile(String event, int node, String protocol, Throwable error) {
        profile(event, node, protocol, "", error);
    }

    // Unknown protocols are recorded as "unknown"; the central route is marked explicitly.
    static synchronized void profile(String event, int node, String protocol, String route, Throwable error) {
        if (!Set.of(
                "prepare",
                "permission",
                "routing",
                "network",
                "establish",
                "interface",
                "engine",
                "started",
                "ip_probe",
                "ip_fallback",
                "ip_fallback_ok",
                "ip_mismatch",
                "https_probe",
                "https_fallback"
        ).contains(event)) return;
        // Any protocol other than the four listed names is written as "unknown".
        String safeProtocol = Set.of("amneziawg", "vless-reality", "vless-xhttp", "shadowsocks").contains(protocol)
                ? protocol : "unknown";
        // Negative node numbers become 0, so node -1 yields "node=0".
        String description = "node=" + Math.max(0, node) + " · " + safeProtocol + " · " + event;
        // Only the exact route "central" adds a marker; an empty or any other route adds nothing.
        if ("central".equals(route)) description += " · через центр";
        // A null error records the event without a reason code.
        if (error != null) {
            description += " · " + failure(error);
        }
        events.add(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + " · " + description);
        while (events.size() > 80) events.removeFirst();
    }

    static String failure(Throwable error) {
        // An identity-based set stops the walk if a cause chain loops back on itself, and at most
        // 8 distinct throwables are examined.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        String networkFailure = null;
        for (Throwable current = error; current != null && visited.size() < 8; current = current.getCause()) {
            if (!visited.add(current)) break;
            // Certificate, HTTP status and probe-response causes anywhere in the chain return at
            // once.
            if (current instanceof CertificateExpiredException) return "tls_certificate_expired";
            if (current instanceof CertificateNotYetValidException) return "tls_certificate_not_yet_valid";
            if (current instanceof InternetProbe.HttpFailure fetchFailure) return "http_" + fetchFailure.status;
            if (current instanceof InternetProbe.InvalidResponse) return "invalid_probe_response";
            // Specific network causes overwrite earlier ones, so the deepest wins, while SSL and
            // plain socket codes are kept only if nothing was found yet. NoRouteToHost and Connect
            // are tested before their superclass SocketException. For example, an SSLException
            // caused by a SocketTimeoutException yields timeout.
            if (current instanceof UnknownHostException) networkFailure = "dns_failed";
            else if (current instanceof SocketTimeoutException) networkFailure = "timeout";
            else if (current instanceof NoRouteToHostException) networkFailure = "network_unreachable";
            else if (current instanceof ConnectException) networkFailure = "connect_failed";
            else if (current instanceof SSLException && networkFailure == null) networkFailure = "tls_failed";
            else if (current instanceof SocketException && networkFailure == null) networkFailure = "socket_failed";
        }
        if (networkFailure != null) return networkFailure;
        // From here only the top-level error is inspected: first by type, then by lowercase
        // substrings of its message, in the order listed.
        if (error instanceof NetworkSelector.Unavailable) return "no_physical_network";
        if (error instanceof ProbeNetwork.Unavailable) return "vpn_network_unavailable";
        if (error instanceof SecurityException) return "permission_denied";
        if (error instanceof JSONException) return "invalid_profile";
        if (error instanceof NullPointerException) return "missing_interface_or_value";
        if (error instanceof IllegalArgumentException) return "invalid_argument";
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("clash api is not included")) return "engine_component_missing";
        if (message.contains("configuration rejected")) return "engine_config";
        if (message.contains("decode config")) return "engine_config";
        if (message.contains("socket protection")) return "socket_protection";
        if (message.contains("query tun name")) return "tun_descriptor";
        if (message.contains("permission denied")) return "permission_denied";
        if (message.contains("operation not permitted")) return "permission_denied";
        if (message.contains("initialize inbound")) return "engine_inbound";
        if (message.contains("initialize outbound")) return "engine_outbound";
        if (message.contains("start inbound")) return "engine_inbound_start";
        if (message.contains("find updated interface")) return "network_interface";
        if (message.contains("network is unreachable")) return "network_unreachable";
        if (message.contains("connection refused")) return "connection_refused";
        // The message "timeout" is tested after the more specific phrases; any remaining
        // IOException gets io_error and everything else a generic code.
        if (message.contains("timeout")) return "timeout";
        if (error instanceof IOException) return "io_error";
        return "engine_or_platform_error";
    }

    /*
     * Hash and string helpers for value types. Each hash starts from the first value's hash, then
     * repeatedly multiplies by 31 and adds the next one, with Objects.hashCode giving 0 for null;
     * hashTwoObjects(null, "a") is 0*31 + 97 = 97.
     */
    public static int hashIntAndObject(int hash, Object value) {
        return hash * 31 + Objects.hashCode(value);
    }

    public static int hashLongsAndObjects(long first, long second, long third, Object fourth, Object fifth, Object sixth) {
        return (((((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31 + Long.hashCode(third)) * 31 + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth);
    }

    public static int hashTwoObjects(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashBooleanIntObject(boolean flag, int number, Object value) {
        return ((((Boolean.hashCode(flag) * 31) + number) * 31) + Objects.hashCode(value));
    }

    public static int hashBooleansIntObject(boolean first, boolean second, boolean third, int number, Object value) {
        return ((((Boolean.hashCode(first) * 31) + Boolean.hashCode(second)) * 31 + Boolean.hashCode(third)) * 31 + number) * 31 + Objects.hashCode(value);
    }

    public static String recordToString(Object[] values, Class<?> recordClass, String fieldNames) {
        // Field names are separated by semicolons and matched to values by index; for class Point,
        // "x;y" and {1, 2} give "Point[x=1, y=2]", and an empty name list gives "Point[]".
        String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
