/*
 * Shows the connection trace in a bottom sheet and keeps it current by polling ConnectionTrace
 * every 300 ms on the activity handler. Rows are keyed by trace id: their views are created once,
 * their detail text is updated in place, and views whose ids leave the snapshot are removed.
 * Polling stops when the sheet is dismissed or is no longer active.
 */
package ru.zenmenix.meshokvpn;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

final class TraceSheet {
    static HiveSheet show(MainActivity host) {
        var sheet = new HiveSheet(host, host.t(R.string.connection_trace),
            "Последняя попытка на этом устройстве. Новые этапы появляются сверху.", false);
        var empty = host.label("Включите VPN, чтобы увидеть подбор серверов.", 14, host.muted);
        sheet.content.addView(empty);
        var progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        sheet.content.addView(progress, host.match());
        var rows = host.column();
        sheet.content.addView(rows);
        record Item(LinearLayout view, TextView detail) {}
        var items = new HashMap<Long, Item>();
        var refresh = new Runnable() {
            // revision remembers the last snapshot drawn; active records whether any row was still
            // running at that time.
            long revision = -1; boolean active;
            public void run() {
                if (!sheet.active()) return;
                var current = ConnectionTrace.revision();
                // With no new revision and nothing running, the view is unchanged, so only the
                // next poll is scheduled. Running rows force a redraw because their elapsed time
                // keeps growing.
                if (current == revision && !active) { host.handler.postDelayed(this, 300); return; }
                revision = current;
                var trace = ConnectionTrace.snapshot();
                empty.setVisibility(trace.isEmpty() ? View.VISIBLE : View.GONE);
                active = trace.stream().anyMatch(row -> row.state() == ConnectionTrace.State.ACTIVE);
                progress.setVisibility(active ? View.VISIBLE : View.GONE);
                var alive = new HashSet<Long>(); var now = android.os.SystemClock.elapsedRealtime();
                for (int index = 0; index < trace.size(); index++) {
                    var row = trace.get(index); alive.add(row.id());
                    var item = items.get(row.id());
                    if (item == null) {
                        var group = host.column(); group.setPadding(0, host.dp(9), 0, host.dp(9));
                        var title = host.strong(row.title(), 14);
                        var detail = host.label("", 12, host.muted); detail.setTypeface(Typeface.MONOSPACE);
                        group.addView(title); host.gap(group, 4); group.addView(detail);
                        // New views are inserted at the row's snapshot position rather than
                        // appended, so the views follow the snapshot's order.
                        rows.addView(group, index, host.match());
                        item = new Item(group, detail); items.put(row.id(), item);
                    }
                    var mark = switch (row.state()) {
                        case OK -> "✓"; case FAILED -> "×"; case ACTIVE -> "◷"; case SKIPPED -> "·";
                    };
                    // Running rows count up to now and finished ones stop at their end time; the
                    // result is clamped at zero for display.
                    var elapsed = (row.state() == ConnectionTrace.State.ACTIVE ? now : row.end()) - row.start();
                    var text = mark + "  " + row.detail() + "   ·   всего " + Math.max(0, elapsed) + " мс";
                    // Text and colour are changed only when the text differs, which avoids a
                    // relayout on every tick.
                    if (!text.contentEquals(item.detail().getText())) {
                        item.detail().setTextColor(row.state() == ConnectionTrace.State.OK ? host.green : host.muted);
                        item.detail().setText(text);
                    }
                }
                // Iterates over a copy because entries are removed from items inside the loop.
                for (long id : new HashSet<>(items.keySet())) if (!alive.contains(id))
                    rows.removeView(items.remove(id).view());
                host.handler.postDelayed(this, 300);
            }
        };
        // Each run reposts itself, so removing the callback on dismiss ends the polling chain.
        sheet.setOnDismissListener(dialog -> host.handler.removeCallbacks(refresh));
        sheet.show(); refresh.run();
        return sheet;
    }
}
