/*
 * Checks a version 2 subscription catalog in JSON, saves its expiry, unlimited flag and per-node
 * location names, and later rebuilds a SubscriptionTerm from those saved values. validate rejects
 * malformed catalogs before save writes anything. The other readers use lenient opt accessors.
 * Location names go to a separate "location_names" preferences file, which save fully replaces and
 * locationName reads one entry from.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SubscriptionCache {
    /**
     * Throws if the version is not 2, if profiles is missing or empty, or if any profile lacks an
     * int node_id or a string host, protocol or name. The getters are called only for their
     * exceptions, and the parsed root is returned.
     */
    static JSONObject validate(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        if (root.optInt("version") != 2) throw new JSONException("catalog version");
        JSONArray profiles = root.getJSONArray("profiles");
        if (profiles.length() == 0) throw new JSONException("empty catalog");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            profile.getInt("node_id");
            profile.getString("host");
            profile.getString("protocol");
            profile.getString("name");
        }
        return root;
    }

    static String exitHost(JSONObject root) {
        // Falls back to "host", and to an empty string when neither key exists.
        return root.optString("exit_host", root.optString("host"));
    }

    static Map<Integer, String> locationNames(JSONObject root) {
        Map<Integer, String> names = new TreeMap<>();
        JSONArray profiles = root.optJSONArray("profiles");
        if (profiles == null) return names;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            int id = profile.optInt("node_id");
            String name = profile.optString("name");
            // Skips node ids of zero or below and blank names. For example, if node 3 has a routed
            // profile "A" followed by an unrouted "B", the name kept is "B".
            if (id > 0 && !name.isEmpty()) {
                // Profiles without a route take precedence over routed ones
                // for the same node.
                if (profile.optString("route").isEmpty()) names.put(id, name);
                else names.putIfAbsent(id, name);
            }
        }
        return names;
    }

    static String locationName(Context context, int nodeId, String fallback) {
        return context.getSharedPreferences("location_names", Context.MODE_PRIVATE)
            .getString(Integer.toString(nodeId), fallback);
    }

    static void save(Context context, JSONObject root) {
        SharedPreferences.Editor editor = VpnSettings.prefs(context).edit()
            .putInt("subscription_metadata", 2)
            .putLong("subscription_updated", System.currentTimeMillis())
            .putBoolean("subscription_unlimited", unlimited(root));
        // An explicit JSON null removes any previous expiry, so term() passes null to
        // SubscriptionTerm.of.
        if (root.has("expires") && !root.isNull("expires")) {
            editor.putLong("subscription_expires", root.optLong("expires"));
        } else {
            editor.remove("subscription_expires");
        }
        editor.apply();
        SharedPreferences.Editor names = context.getSharedPreferences("location_names", Context.MODE_PRIVATE)
            .edit().clear();
        for (Map.Entry<Integer, String> e : locationNames(root).entrySet()) {
            names.putString(e.getKey().toString(), e.getValue());
        }
        names.apply();
    }

    // An explicit "unlimited" flag wins; otherwise a version 2 catalog with a
    // null or zero "expires" counts as unlimited.
    static boolean unlimited(JSONObject root) {
        if (root.has("unlimited")) {
            return root.optBoolean("unlimited", false);
        }
        // For example, {"version":2,"expires":0} is unlimited, "expires":"0" is not because a
        // string is not a Number, and a catalog with no "expires" key is not.
        return root.optInt("version") == 2 &&
               root.has("expires") &&
               (root.isNull("expires") ||
                (root.opt("expires") instanceof Number && root.optLong("expires", -1) == 0L));
    }

    static SubscriptionTerm term(Context context) {
        SharedPreferences p = VpnSettings.prefs(context);
        // A missing key is passed as null, not 0, although SubscriptionTerm.of treats both as
        // unknown.
        return SubscriptionTerm.of(
            SecureStore.hasStored(context),
            p.contains("subscription_expires") ? p.getLong("subscription_expires", 0) : null,
            p.getBoolean("subscription_unlimited", false),
            Instant.now());
    }
}
