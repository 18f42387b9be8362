/*
 * Keeps one process-wide log of at most 160 trace rows in insertion order, guarded by the class
 * lock. Ids start at 1, so 0 never names a row and works as "no row". Every change bumps revision,
 * so a viewer can poll revision() and call snapshot only when it moves; snapshot returns the
 * newest rows first. Rows are immutable and are replaced whole, and only ACTIVE rows can change,
 * so the first final state wins.
 */
package ru.zenmenix.meshokvpn;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ConnectionTrace {
    enum State { ACTIVE, OK, FAILED, SKIPPED }

    record Row(long id, String title, String detail, State state, long start, long end) {}

    private static final LinkedHashMap<Long, Row> rows = new LinkedHashMap<>();
    private static long serial;
    private static long revision;

    static synchronized long revision() {
        return revision;
    }

    static synchronized void reset() {
        rows.clear();
        revision++;
    }

    static synchronized long open(String title, String detail) {
        long id = ++serial;
        revision++;
        rows.put(id, new Row(id, title, detail, State.ACTIVE, SystemClock.elapsedRealtime(), 0));
        if (rows.size() > 160) {
            // Drops the oldest row, which is first in insertion order.
            rows.remove(rows.keySet().iterator().next());
        }
        return id;
    }

    /** Opens a row only while the parent row is still active. */
    static synchronized long openDuring(long parent, String title, String detail) {
        Row route = rows.get(parent);
        return route != null && route.state() == State.ACTIVE ? open(title, detail) : 0;
    }

    static synchronized void update(long id, State state, String detail) {
        Row row = rows.get(id);
        if (row == null || row.state() != State.ACTIVE) {
            return;
        }
        // An end time of 0 marks a row that is still running.
        long end = state == State.ACTIVE ? 0 : SystemClock.elapsedRealtime();
        revision++;
        rows.put(id, new Row(id, row.title(), detail, state, row.start(), end));
    }

    static synchronized void failVerification(long id) {
        Row row = rows.get(id);
        if (row != null) {
            // Prefixes the current detail; does nothing if the row is no longer active.
            update(id, State.FAILED, "Проверка не прошла · " + row.detail());
        }
    }

    /** Marks every row that is still active as stopped. */
    static synchronized void stop() {
        for (Row row : snapshot()) {
            if (row.state() == State.ACTIVE) {
                update(row.id(), State.SKIPPED, "Остановлено");
            }
        }
    }

    static synchronized List<Row> snapshot() {
        List<Row> copy = new ArrayList<>(rows.values());
        Collections.reverse(copy);
        return copy;
    }

    static String address(String host, int port) {
        // An invalid host or a port outside 1 to 65535 gives a placeholder instead of an address.
        if (!host.matches("[A-Za-z0-9:.\\[\\]-]{1,253}") || port <= 0 || port > 65535) {
            return "Адрес не указан";
        }
        if (host.contains(":") && !host.startsWith("[")) {
            // Brackets a bare IPv6 host, so "::1" with port 53 gives "[::1]:53".
            host = "[" + host + "]";
        }
        return host + ":" + port;
    }

    static String profile(JSONObject node) {
        if (MeshVpnService.reserve(node)) {
            return "Резерв Tor";
        }
        String protocol = node.optString("protocol");
        // Only these protocol names are shown as they are; any other gives "VPN".
        String label = Set.of(
                "amneziawg", "vless-xhttp", "vless-reality", "shadowsocks")
            .contains(protocol)
                ? protocol : "VPN";
        return address(node.optString("host"), node.optInt("port")) + " · " + label
            + ("central".equals(node.optString("route")) ? " · через центр" : "");
    }
}
