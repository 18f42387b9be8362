/*
 * Shows a help banner on page 0 once a VPN connection attempt has run for at least 5 seconds
 * without connecting. attach builds the banner once and must run before paint, which returns early
 * until then. paint reads the service's static state fields, so the caller must call it again to
 * refresh. The automatic button appears only when a specific node (value above 0) is chosen. The
 * text tells the user another node answers only if one is chosen and alternativeReachable is set.
 * The entry animation runs only when the banner turns visible.
 */
package ru.zenmenix.meshokvpn;

import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConnectionHelp {
    private final MainActivity activity;
    private LinearLayout banner;
    private TextView description;
    private TextView automatic;

    ConnectionHelp(MainActivity activity) {
        this.activity = activity;
    }

    void attach(LinearLayout page) {
        banner = HiveUi.column(activity);
        banner.setPadding(
            activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        banner.setBackground(HiveUi.material(activity, 18));
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        description = HiveUi.text(activity, "", 12, HiveTheme.MUTED, false);
        banner.addView(description);
        HiveUi.gap(banner, 6);
        LinearLayout actions = new LinearLayout(activity);
        automatic = HiveUi.button(activity, activity.getString(R.string.try_automatic), false, () -> {
            // Node 0 means automatic choice; the saved name is removed with it.
            activity.prefs().edit().putInt("node", 0).remove("node_name").apply();
            activity.applyChanges();
            activity.updateUi();
        });
        // Zero width with weight 1 splits the row evenly between the two buttons; -2 is
        // wrap-content.
        actions.addView(automatic, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(
            HiveUi.button(
                activity, activity.getString(R.string.send_report), false,
                () -> DiagnosticReport.show(activity)),
            new LinearLayout.LayoutParams(0, -2, 1));
        banner.addView(actions);
        // -1 is match-parent width.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(activity.dp(24), 0, activity.dp(24), activity.dp(8));
        page.addView(banner, layout);
        paint();
    }

    void paint() {
        if (banner == null) {
            return;
        }
        boolean shown = activity.page == 0 && due(
            MeshVpnService.running,
            MeshVpnService.connected,
            MeshVpnService.stopping,
            MeshVpnService.connectingSince,
            SystemClock.elapsedRealtime());
        // Read before the visibility changes, so only a hidden-to-shown change animates.
        boolean appearing = shown && banner.getVisibility() != View.VISIBLE;
        banner.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        boolean hasAlternative = activity.prefs().getInt("node", 0) > 0;
        automatic.setVisibility(hasAlternative ? View.VISIBLE : View.GONE);
        description.setText(
            hasAlternative && MeshVpnService.alternativeReachable
                ? R.string.other_node_answers
                : R.string.slow_connection_help);
        if (appearing) {
            HiveMotion.enter(banner, true, 0);
        }
    }

    static boolean due(
        boolean running,
        boolean connected,
        boolean stopping,
        long connectingSince,
        long now) {
        // With connectingSince 10000, now 14999 gives false and 15000 gives true; a
        // connectingSince of 0 counts as not connecting.
        return running
            && !connected
            && !stopping
            && connectingSince > 0
            && now - connectingSince >= 5_000;
    }
}
