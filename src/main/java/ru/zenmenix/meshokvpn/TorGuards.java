/*
 * Builds and caches a pool of Tor guard relays to use as direct bridges. parse filters a relay
 * directory JSON down to at most LIMIT guards, each with a distinct fingerprint, autonomous system
 * and IPv4 /16 network. group takes a fixed-size slice from that pool, in an order shuffled once
 * per install. refresh fetches a newer directory in the background and stores it only if it yields
 * a full pool. group prefers that stored directory and falls back to the bundled asset when the
 * stored text is missing or fails to parse.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class TorGuards {
    private static final String DIRECTORY =
        "https://onionoo.torproject.org/details?flag=Guard&running=true&fields=fingerprint,or_addresses,flags,as&limit=800";
    private static final AtomicBoolean fetching = new AtomicBoolean();
    /**
     * LIMIT caps the pool that parse returns; GROUP is both the slice size group returns and the
     * smallest pool parse accepts.
     */
    static final int LIMIT = 48, GROUP = 6;

    static List<Guard> parse(String text) throws Exception {
        JSONArray relays = new JSONObject(text).getJSONArray("relays");
        var result = new ArrayList<Guard>();
        var networks = new HashSet<String>();
        var systems = new HashSet<String>();
        var fingerprints = new HashSet<String>();
        // Relays are taken in directory order, and the loop stops once LIMIT guards are collected,
        // so later relays are never examined.
        for (int i = 0; i < relays.length() && result.size() < LIMIT; i++) {
            var relay = relays.getJSONObject(i);
            var fingerprint = relay.optString("fingerprint");
            var system = relay.optString("as");
            var flags = new HashSet<String>();
            var flagArray = relay.getJSONArray("flags");
            for (int j = 0; j < flagArray.length(); j++) flags.add(flagArray.getString(j));
            // A relay is skipped unless it has all five flags, a 40-character uppercase hex
            // fingerprint and an "AS<digits>" system, and neither value has already been accepted.
            if (!flags.containsAll(List.of("Guard", "Fast", "Stable", "Running", "Valid")) ||
                !fingerprint.matches("[A-F0-9]{40}") || fingerprints.contains(fingerprint) ||
                !system.matches("AS[0-9]+") || systems.contains(system)) continue;
            var addresses = relay.getJSONArray("or_addresses");
            for (int j = 0; j < addresses.length(); j++) {
                var address = addresses.getString(j);
                var parts = address.split(":", -1);
                if (parts.length != 2 || !InternetProbe.ipv4(parts[0]) ||
                    !parts[1].matches("[1-9][0-9]{0,4}") || Integer.parseInt(parts[1]) > 65535) continue;
                var remote = InetAddress.getByName(parts[0]);
                if (remote.isAnyLocalAddress() || remote.isLoopbackAddress() || remote.isLinkLocalAddress() ||
                    remote.isSiteLocalAddress() || remote.isMulticastAddress()) continue;
                var network = parts[0].substring(0, parts[0].indexOf('.', parts[0].indexOf('.') + 1));
                if (!networks.add(network)) continue;
                // System and fingerprint are recorded only once an address is accepted, so a relay
                // with no usable address does not block another relay from the same system.
                systems.add(system);
                fingerprints.add(fingerprint);
                result.add(new Guard(address, fingerprint));
                break;
            }
        }
        // With fewer than GROUP guards, group could not fill a slice without repeats, so the whole
        // directory is rejected.
        if (result.size() < GROUP) throw new IOException("Tor directory too small");
        return result;
    }
    static List<Guard> group(Context context, int index) throws Exception {
        var prefs = context.getSharedPreferences("tor_directory", Context.MODE_PRIVATE);
        String bundled;
        try (var input = context.getAssets().open("tor/public-guards.json")) {
            bundled = new String(BoundedInput.read(input, 65536), StandardCharsets.UTF_8);
        }
        List<Guard> guards;
        try {
            // The empty default makes parse throw, which lands in the bundled fallback.
            guards = parse(prefs.getString("directory", ""));
        } catch (Exception exception) {
            guards = parse(bundled);
        }
        // A zero seed marks it as not yet chosen. The random seed is persisted, so every call
        // shuffles the same pool into the same order and a given index keeps mapping to the same
        // guards.
        var seed = prefs.getLong("order", 0);
        if (seed == 0) {
            seed = new SecureRandom().nextLong();
            prefs.edit().putLong("order", seed).apply();
        }
        Collections.shuffle(guards, new Random(seed));
        var result = new ArrayList<Guard>();
        // Slices wrap around the pool: with 48 guards, index 2 takes positions 12 to 17, and index
        // 8 takes 48 to 53, which wrap to 0 to 5.
        for (int i = 0; i < GROUP; i++)
            result.add(guards.get((int) (((long) index * GROUP + i) % guards.size())));
        return result;
    }
    static void refresh(Context context) {
        var app = context.getApplicationContext();
        var prefs = app.getSharedPreferences("tor_directory", Context.MODE_PRIVATE);
        var now = System.currentTimeMillis();
        // Attempts are spaced at least an hour apart, and the flag allows only one fetch at a
        // time. last_try is written before the fetch, so a failed fetch also waits the full hour.
        if (now - prefs.getLong("last_try", 0) < 3_600_000 || !fetching.compareAndSet(false, true)) return;
        prefs.edit().putLong("last_try", now).apply();
        BridgeLink.daemon(() -> {
            try {
                var directory = new MeshCatalog(app).read(DIRECTORY);
                // Only a directory that yields a full LIMIT guards replaces the stored one. Errors
                // are dropped, and the flag is always cleared.
                if (parse(directory).size() == LIMIT) prefs.edit().putString("directory", directory).apply();
            } catch (Exception ignore) {
            } finally { fetching.set(false); }
        });
    }
    record Guard(String address, String fingerprint) {}
}
