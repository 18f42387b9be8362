/*
 * When the sharing preference is on, posts latency and tunnel results for nodes with an empty
 * route to the subscription's quality endpoint. tcp keeps the lowest latency per node id and sends
 * it in batches of at most 64. tunnel sends one result with a connected flag and a capped elapsed
 * time. Every post runs on a single background thread whose queue holds eight tasks and drops the
 * oldest when full. The task rechecks the preference and SecureStore.unchanged before posting.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClientQuality {
    static final String PREF = "share_connection_quality";
    private static final ThreadPoolExecutor sender = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
        new ThreadPoolExecutor.DiscardOldestPolicy());

    static void tcp(Context context, String encodedURI, List<JSONObject> catalog) {
        if (VpnSettings.prefs(context).getBoolean(PREF, false)) {
            Map<Integer, JSONObject> best = new LinkedHashMap<>();
            for (JSONObject node : catalog) {
                // A default of -1 leaves out nodes that were never measured.
                int latency = node.optInt("_latency_ms", -1);
                if (latency >= 0 && node.optString("route").isEmpty()) {
                    int id = node.optInt("node_id");
                    JSONObject previous = best.get(id);
                    // For a repeated node id the smaller latency wins; on a tie the first entry
                    // stays.
                    if (previous == null || latency < previous.optInt("_latency_ms")) {
                        best.put(id, node);
                    }
                }
            }
            try {
                JSONArray readings = new JSONArray();
                for (JSONObject node : best.values()) {
                    int latency = node.getInt("_latency_ms");
                    // Latencies of 5000 ms or more are sent as -1, so 4999 stays 4999 and 5000
                    // becomes -1.
                    readings.put(reading(node).put("tcp_ms", latency < ServerLatency.FAILED ? latency : -1));
                    if (readings.length() == 64) {
                        send(context, encodedURI, readings);
                        readings = new JSONArray();
                    }
                }
                if (readings.length() > 0) {
                    send(context, encodedURI, readings);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    static void tunnel(Context context, String encodedURI, JSONObject node, boolean connected, long ms) {
        if (VpnSettings.prefs(context).getBoolean(PREF, false) && node.optString("route").isEmpty()) {
            try {
                send(context, encodedURI, new JSONArray().put(reading(node)
                    .put("connected", connected)
                    .put("elapsed_ms", Math.min(ms, 600_000))));
            } catch (JSONException ignored) {
            }
        }
    }

    private static JSONObject reading(JSONObject node) throws JSONException {
        return new JSONObject()
            .put("node", node.getInt("node_id"))
            .put("host", SubscriptionCache.exitHost(node));
    }

    private static void send(Context context, String encodedURI, JSONArray readings)
        throws JSONException {
        Context appContext = context.getApplicationContext();
        // The body is serialized now, so the queued task does not depend on the caller's array.
        String body = new JSONObject().put("readings", readings).toString();
        sender.execute(() -> {
            if (VpnSettings.prefs(appContext).getBoolean(PREF, false)
                && SecureStore.unchanged(appContext, encodedURI)) {
                try {
                    String uri = SecureStore.decode(encodedURI);
                    new MeshCatalog(appContext).post(
                        VpnSettings.subscription(uri) + "/quality", body);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
