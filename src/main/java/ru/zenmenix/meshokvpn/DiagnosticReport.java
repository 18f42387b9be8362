/*
 * Builds and shows a diagnostics sheet from which the user can queue a report, and builds the JSON
 * body sent for it. The sheet shows a report already waiting in ReportOutbox for the current
 * SecureStore identity in place of the live Diagnostics buffer. The send button hands work to
 * ReportOutbox.worker, which enqueues the payload and then asks the outbox to schedule and deliver
 * it. The status text is repainted from outbox.status whenever the report_outbox preferences
 * change, until the sheet is dismissed, and paintStatus maps those status strings to messages.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticReport {
    static JSONObject payload(
            String requestId,
            String appVersion,
            int api,
            String network,
            int node,
            String diagnostics
    ) throws JSONException {
        JSONArray events = new JSONArray();
        // Blank lines are skipped, so "a\n\nb" yields ["a","b"], and an empty string yields an
        // empty array because its single empty piece is dropped.
        for (String line : diagnostics.split("\n")) if (!line.isEmpty()) events.put(line);
        return new JSONObject()
                .put("request_id", requestId)
                .put("app_version", appVersion)
                .put("android_version", api)
                .put("network", network)
                .put("selected_node", node)
                .put("events", events);
    }

    /**
     * The report URL is whatever VpnSettings.subscription returns for the given URL, with
     * "/report" appended.
     */
    static String endpoint(String subscriptionUrl) {
        return VpnSettings.subscription(subscriptionUrl) + "/report";
    }

    static HiveSheet show(MainActivity host) {
        Context context = host.getApplicationContext();
        String identity = SecureStore.snapshot(context);
        ReportOutbox outbox = new ReportOutbox(context);
        // A queued report for this identity replaces the live buffer, so the sheet shows the lines
        // that will be sent.
        String pending = outbox.pending(identity);
        String diagnostics = Diagnostics.text();
        JSONObject pendingPayload = null;
        if (!pending.isEmpty()) {
            try {
                pendingPayload = new JSONObject(pending);
                JSONArray events = pendingPayload.getJSONArray("events");
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) lines.add(events.getString(i));
                // Rebuilds the displayed text from the stored events array, joined with newlines
                // the same way Diagnostics.text joins its lines.
                diagnostics = String.join("\n", lines);
            } catch (JSONException ignored) {}
        }
        HiveSheet sheet = new HiveSheet(
                host,
                host.getString(R.string.diagnostics),
                host.getString(R.string.report_consent),
                true
        );
        android.widget.ScrollView scroll = new android.widget.ScrollView(host);
        TextView diagnosticsView = HiveUi.text(
                host,
                diagnostics.isEmpty() ? host.getString(R.string.no_events) : diagnostics,
                12,
                HiveTheme.INK,
                false
        );
        diagnosticsView.setTextIsSelectable(true);
        scroll.addView(diagnosticsView);
        sheet.content.addView(scroll, new android.widget.LinearLayout.LayoutParams(-1, -1));
        // The last Tor stage is shown only when Tor is supported and a stage has been recorded.
        if (MeshVpnService.torSupported() && !TorReserve.lastStage.isEmpty()) {
            sheet.content.addView(HiveUi.text(host, TorReserve.lastStage, 13, HiveTheme.MUTED, false));
        }
        TextView status = HiveUi.text(host, "", 13, HiveTheme.MUTED, false);
        sheet.footer.addView(status);
        // Sending is offered only when stored credentials exist and there is either live text or a
        // queued report; otherwise the else branch shows only the last outbox status.
        if (SecureStore.hasStored(context) && (!diagnostics.isEmpty() || pendingPayload != null)) {
            // One request id per opened sheet, used only when a fresh payload is built.
            String requestId = UUID.randomUUID().toString();
            JSONObject finalPending = pendingPayload;
            String finalDiagnostics = diagnostics;
            // One-element arrays let the lambdas below change these flags; hasLocalReport starts
            // true when a queued report was loaded.
            boolean[] hasLocalReport = {finalPending != null};
            boolean[] busy = {false};
            // The real click handler is attached further down, once render exists.
            TextView send = sheet.primary(
                    host.getString(R.string.send_report),
                    () -> {}
            );
            Runnable render = () -> {
                String outcome = outbox.status(identity);
                paintStatus(host, status, outbox, outcome, hasLocalReport[0]);
                // The button locks as sent only when this sheet has a report and the outbox says
                // received; otherwise it re-enables as soon as busy is cleared.
                boolean received = hasLocalReport[0] && outcome.equals("received");
                send.setEnabled(!busy[0] && !received);
                send.setText(received ? R.string.report_sent : R.string.send_report);
            };
            render.run();
            SharedPreferences preferences =
                    context.getSharedPreferences("report_outbox", Context.MODE_PRIVATE);
            // Any change in the report_outbox preferences re-renders the status while the sheet is
            // active; the listener is removed when the sheet is dismissed.
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (changed, key) -> {
                        if (sheet.active()) render.run();
                    };
            preferences.registerOnSharedPreferenceChangeListener(listener);
            sheet.setOnDismissListener(dialog ->
                    preferences.unregisterOnSharedPreferenceChangeListener(listener));
            send.setOnClickListener(view -> {
                busy[0] = true;
                hasLocalReport[0] = true;
                send.setEnabled(false);
                status.setText(R.string.loading);
                // The node is read on the UI thread before the work moves to the worker.
                int node = host.prefs().getInt("node", 0);
                ReportOutbox.worker.execute(() -> {
                    boolean accepted = false;
                    try {
                        // If the SecureStore identity changed since the sheet opened, nothing is
                        // queued and the failure message appears.
                        if (!SecureStore.unchanged(context, identity)) {
                            throw new IllegalStateException();
                        }
                        // A loaded queued report is enqueued again as its original string;
                        // otherwise a new payload is built from the app version, SDK level,
                        // network kind, node and the text shown.
                        String queued = finalPending == null
                                ? payload(
                                        requestId,
                                        context.getPackageManager()
                                                .getPackageInfo(context.getPackageName(), 0)
                                                .versionName,
                                        Build.VERSION.SDK_INT,
                                        new MeshCatalog(context).networkKind(),
                                        node,
                                        finalDiagnostics
                                ).toString()
                                : pending;
                        outbox.enqueue(identity, queued, System.currentTimeMillis());
                        // accepted becomes true right after enqueue, so an exception from schedule
                        // or deliver still counts as queued and shows no failure message.
                        accepted = true;
                        ReportOutbox.schedule(context);
                        outbox.deliver(context);
                    } catch (Exception unavailable) {
                    }
                    boolean queued = accepted;
                    host.runOnUiThread(() -> {
                        // Results that arrive after the sheet is closed are dropped.
                        if (sheet.active()) {
                            busy[0] = false;
                            render.run();
                            if (!queued) {
                                status.setText(R.string.report_failed);
                            }
                        }
                    });
                });
            });
        } else {
            paintStatus(host, status, outbox, outbox.status(identity), false);
        }
        sheet.primary(host.getString(R.string.close), sheet::dismiss);
        sheet.show();
        return sheet;
    }

    private static void paintStatus(
            MainActivity host,
            TextView status,
            ReportOutbox outbox,
            String outcome,
            boolean hasLocalReport
    ) {
        // received shows the receipt, worded either for this sheet's own report or for an earlier
        // one; pending and limited both read as queued; any other outcome leaves the current text
        // unchanged.
        if (outcome.equals("received")) {
            status.setText(host.getString(
                    hasLocalReport ? R.string.report_received : R.string.report_last_received,
                    outbox.receipt()
            ));
        } else if (outcome.equals("pending") || outcome.equals("limited")) {
            status.setText(R.string.report_queued);
        } else if (outcome.equals("access")) {
            status.setText(R.string.report_access);
        } else if (outcome.equals("expired")) {
            status.setText(R.string.report_expired);
        } else if (outcome.equals("rejected")) {
            status.setText(R.string.report_rejected);
        }
    }
}
