/*
 * The app's one screen, built in code: a VPN page with the honeycomb connect control and the
 * subscription, a routes page for split tunnelling and an access page for the subscription term,
 * switched by a bottom bar, plus a settings sheet. Status comes from MeshVpnService's static
 * fields whenever its ACTION_STATE broadcast arrives.
 */
package ru.zenmenix.meshokvpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Keeps the current page and references to its views. Each render() throws the page's views away
 * and rebuilds them, so the view fields hold only the views of the page now shown.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the system VPN consent dialog opened by toggle(). onActivityResult matches
     * it and starts the tunnel once the user agrees.
     */
    static final int CONSENT = 1;
    /**
     * Indexed by the stored "protocol" preference. Index 0 means automatic choice, so its empty
     * entry is never shown; the protocols sheet and the VPN page show the automatic string for it
     * instead.
     */
    static final String[] PROTOCOLS = {"", "amneziawg", "vless-reality", "shadowsocks", "vless-xhttp"};
    LinearLayout root;
    /**
     * page selects what render() builds: 1 is routes, 2 is access, and any other value is the VPN
     * page. muted and green are copied from the theme in onCreate, so a theme change needs the
     * activity recreated.
     */
    int page, muted, green;
    /**
     * Main-thread handler shared by the five-second tick and by applyChanges' restart polling.
     * onDestroy clears everything posted on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body, nav;
    private HoneyView honey;
    /**
     * These views, with honey and routesHint, exist only while the VPN page is shown. render()
     * nulls them first, and updateUi treats a null honey as the sign to skip every other page.
     */
    private TextView status, detail, info, server;
    private View routesHint;
    private AppUpdates updates;
    private ConnectionHelp help;
    /**
     * Best measured connect time per node id, filled by measure() and read by servers(). It lasts
     * as long as this activity and is never cleared, so a later measurement overwrites only the
     * nodes it reached.
     */
    private final Map<Integer, Integer> rtt = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Nothing is read from the intent; updateUi re-reads MeshVpnService's static fields
        // instead.
        @Override public void onReceive(Context context, Intent intent) { updateUi(); }
    };
    private final Runnable tick = new Runnable() {
        // Reposts itself every 5 s while the activity is resumed. onResume starts it and onPause
        // removes it.
        @Override public void run() { updates.poll(); help.paint(); handler.postDelayed(this, 5_000); }
    };

    @Override protected void attachBaseContext(Context base) {
        // Language.context wraps the base context before any resources load. That is why a
        // language change recreates the activity instead of re-rendering it.
        super.attachBaseContext(Language.context(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A new install's routing mode is derived before the tour marks it as seen.
        SplitRoutes.mode(this);
        HiveTheme.load(this);
        HiveUi.applyTheme();
        muted = HiveTheme.MUTED;
        green = HiveTheme.ACCENT;
        root = column();
        root.setBackgroundColor(HiveTheme.BG);
        updates = new AppUpdates(this);
        help = new ConnectionHelp(this);
        ScrollView scroll = new ScrollView(this);
        body = column();
        body.setPadding(dp(24), dp(28), dp(24), dp(24));
        scroll.addView(body);
        // Weight 1 with zero height makes the scroll area take all the space the other children of
        // root leave over.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        updates.attach(root);
        nav = HiveUi.row(this);
        root.addView(nav, match());
        setContentView(root);
        ReportOutbox.resume(this);
        // A link passed in a VIEW intent is stored before the first render. store() renders on
        // success, and the render below then builds the page again.
        importLink(getIntent());
        render();
        IntroTour.firstLaunch(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent. importLink then stores its
        // link just as onCreate does for the first one.
        setIntent(intent);
        importLink(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause and is not exported. Only
        // broadcasts sent holding STATE_PERMISSION reach it.
        registerReceiver(receiver, new IntentFilter(MeshVpnService.ACTION_STATE),
            MeshVpnService.STATE_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        if (honey != null) honey.resume(true);
        updates.resume();
        handler.post(tick);
        // Broadcasts sent while paused were missed, so the screen is refreshed once from the
        // current static state.
        updateUi();
    }

    @Override protected void onPause() {
        unregisterReceiver(receiver);
        handler.removeCallbacks(tick);
        if (honey != null) honey.resume(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        updates.close();
        // This also drops a pending applyChanges restart poll, so a tunnel stopped for
        // reconfiguration is not started again after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    SharedPreferences prefs() { return VpnSettings.prefs(this); }

    String t(int id) { return getString(id); }

    void message(int id) { Toast.makeText(this, id, Toast.LENGTH_SHORT).show(); }

    int dp(int value) { return HiveUi.dp(this, value); }

    TextView label(String text, int sp, int color) { return HiveUi.text(this, text, sp, color, false); }

    TextView strong(String text, int sp) { return HiveUi.text(this, text, sp, HiveUi.INK, true); }

    LinearLayout column() { return HiveUi.column(this); }

    LinearLayout.LayoutParams match() { return new LinearLayout.LayoutParams(-1, -2); }

    void gap(LinearLayout parent, int dp) { HiveUi.gap(parent, dp); }

    /**
     * A running tunnel is stopped and, once its worker has ended, started again so it picks up
     * the changed settings; nothing happens while disconnected.
     */
    void applyChanges() {
        if (!MeshVpnService.running) return;
        startService(new Intent(this, MeshVpnService.class).setAction("stop"));
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Rechecks every 200 ms. startVpn is called only after running has turned false,
                // so the restart never overlaps the old worker.
                if (MeshVpnService.running) handler.postDelayed(this, 200);
                else AndroidCompat.startVpn(MainActivity.this);
            }
        }, 200);
    }

    void render() {
        // Every page is rebuilt from scratch. The view fields are cleared first, so updateUi never
        // writes to views of a page no longer shown.
        body.removeAllViews();
        honey = null;
        status = detail = info = server = null;
        routesHint = null;
        if (page == 1) routesPage();
        else if (page == 2) accessPage();
        else vpnPage();
        nav.removeAllViews();
        navItem(R.string.nav_vpn, R.drawable.hv_power, 0);
        navItem(R.string.routes, R.drawable.hv_git_branch, 1);
        navItem(R.string.nav_access, R.drawable.hv_wallet, 2);
        // Settings uses target -1, which matches no page number, so it is never highlighted. Its
        // tap opens the settings sheet without changing page.
        navItem(R.string.settings, R.drawable.hv_settings_2, -1);
        updateUi();
    }

    private void navItem(int title, int icon, int target) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(10), 0, dp(10));
        int color = target == page ? HiveUi.ACCENT : muted;
        item.addView(HiveUi.icon(this, icon, color), new LinearLayout.LayoutParams(dp(22), dp(22)));
        item.addView(HiveUi.text(this, t(title), 11, color, target == page));
        HiveMotion.click(item, () -> {
            if (target < 0) { settings(); return; }
            page = target;
            render();
        });
        nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    void updateUi() {
        help.paint();
        // On the routes and access pages honey is null, so only the help banner is repainted.
        if (honey == null) return;
        boolean connected = MeshVpnService.connected, running = MeshVpnService.running;
        // The third flag is true only while a stop is in progress on a service that is still
        // running.
        honey.state(connected, running, MeshVpnService.stopping && running);
        status.setText(!running ? t(R.string.ready) : MeshVpnService.status);
        detail.setText(running ? MeshVpnService.detail : "");
        MeshVpnService.Location location = MeshVpnService.connectedLocation;
        List<String> lines = new ArrayList<>();
        // Each line is added only while connected and only when its value is known; a latency
        // below zero or an empty protocol counts as unknown. The whole block is hidden when no
        // line remains.
        if (connected && location != null) lines.add(t(R.string.location) + ": " + location.name());
        if (connected && MeshVpnService.connectedLatencyMs >= 0) lines.add(t(R.string.latency) + ": "
            + getString(R.string.server_rtt_ms, MeshVpnService.connectedLatencyMs));
        if (connected && !MeshVpnService.connectedProtocol.isEmpty())
            lines.add(t(R.string.protocol) + ": " + MeshVpnService.connectedProtocol);
        info.setText(String.join("\n", lines));
        info.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
        // server stays null when no subscription is stored, because vpnPage returns before it
        // creates the server entry.
        if (server != null) server.setText(serverName());
        // The reconnect button shows only while connected with a policy that differs from the
        // routing key the current settings give, as happens after routes are edited during a
        // connection.
        routesHint.setVisibility(connected &&
            !MeshVpnService.connectedPolicy.equals(VpnSettings.routingKey(this)) ? View.VISIBLE : View.GONE);
    }

    private void vpnPage() {
        body.addView(HiveUi.text(this, t(R.string.connection), 28, HiveUi.INK, true));
        gap(body, 16);
        honey = new HoneyView(this);
        honey.setOnClickListener(view -> toggle());
        body.addView(honey, new LinearLayout.LayoutParams(-1, dp(280)));
        gap(body, 12);
        status = strong("", 20);
        status.setGravity(Gravity.CENTER);
        body.addView(status, match());
        detail = label("", 14, muted);
        detail.setGravity(Gravity.CENTER);
        body.addView(detail, match());
        gap(body, 8);
        info = label("", 14, HiveUi.INK);
        body.addView(info, match());
        // Added before the early return below, so it exists even without a subscription; updateUi
        // uses it without a null check.
        routesHint = HiveUi.button(this, t(R.string.reconnect_apply), false, this::applyChanges);
        body.addView(routesHint, match());
        gap(body, 12);
        help.attach(body);
        // Without a stored subscription the page stops at the welcome text and the add button. The
        // server, protocol, trace and link entries all need a stored link.
        if (!SecureStore.hasStored(this)) {
            body.addView(strong(t(R.string.welcome_title), 18));
            body.addView(label(t(R.string.welcome_subscription), 14, muted));
            gap(body, 12);
            body.addView(HiveUi.button(this, t(R.string.add_subscription), true, this::addSheet), match());
            return;
        }
        server = entry(R.drawable.hv_globe_2, t(R.string.server), serverName(), this::servers);
        // Index 0 shows the automatic label; any other index shows its PROTOCOLS entry.
        int protocol = prefs().getInt("protocol", 0);
        entry(R.drawable.hv_hexagon, t(R.string.protocol),
            protocol == 0 ? t(R.string.automatic) : PROTOCOLS[protocol], this::protocols);
        entry(R.drawable.hv_refresh_cw, t(R.string.connection_trace), "", () -> TraceSheet.show(this));
        // The link is shown masked. Tapping the entry opens the add sheet to replace it.
        entry(R.drawable.hv_logo, t(R.string.subscription_link), masked(SecureStore.load(this)), this::addSheet);
    }

    private String serverName() {
        // Node 0 means automatic. For any other node the stored node_name wins, then the cached
        // location name, and node 3 with neither shows "#3".
        int node = prefs().getInt("node", 0);
        return node == 0 ? t(R.string.automatic)
            : prefs().getString("node_name", SubscriptionCache.locationName(this, node, "#" + node));
    }

    /**
     * Builds a tappable row in the page body and returns its value label. With an empty value the
     * label is created but never added, so text set on it later stays invisible.
     */
    private TextView entry(int icon, String title, String value, Runnable action) {
        LinearLayout row = HiveUi.row(this);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(HiveUi.surface(this, false));
        row.addView(HiveUi.icon(this, icon, HiveUi.ACCENT), new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout texts = column();
        texts.setPadding(dp(12), 0, dp(8), 0);
        texts.addView(strong(title, 15));
        TextView shown = label(value, 13, muted);
        if (!value.isEmpty()) texts.addView(shown);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(HiveUi.icon(this, R.drawable.hv_chevron_right, muted), new LinearLayout.LayoutParams(dp(18), dp(18)));
        HiveMotion.click(row, action);
        body.addView(row, match());
        gap(body, 8);
        return shown;
    }

    /**
     * Full width with an 8 dp bottom margin, used for stacked buttons in sheets and pages.
     */
    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = match();
        params.bottomMargin = dp(8);
        return params;
    }

    private void switchRow(LinearLayout parent, String title, String hint, boolean on, Consumer<Boolean> change) {
        LinearLayout row = HiveUi.row(this);
        row.setPadding(0, dp(8), 0, dp(8));
        LinearLayout texts = column();
        texts.addView(strong(title, 15));
        if (hint != null) texts.addView(label(hint, 12, muted));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        HiveUi.Toggle toggle = new HiveUi.Toggle(this);
        toggle.setChecked(on);
        toggle.onChange(change);
        row.addView(toggle);
        // Tapping anywhere in the row forwards to the toggle, so its change callback runs just as
        // for a direct tap.
        row.setOnClickListener(view -> toggle.performClick());
        parent.addView(row, match());
    }

    /**
     * Keeps the link up to four characters past its last slash, plus its last four characters:
     * "a/bcdefghijkl" becomes "a/bcde…ijkl". A link with no slash gives cut 4 and is returned
     * whole, as is a link shorter than cut plus four; so the kept parts never overlap.
     */
    static String masked(String link) {
        int cut = link.lastIndexOf('/') + 5;
        return cut < 5 || link.length() < cut + 4 ? link : link.substring(0, cut) + "…" + link.substring(link.length() - 4);
    }

    /**
     * A tap on the honeycomb stops a running tunnel. Otherwise it asks for a subscription if none
     * is stored, then for VPN consent if the system needs it. If consent is already held, it
     * starts the tunnel directly.
     */
    private void toggle() {
        if (MeshVpnService.running) {
            startService(new Intent(this, MeshVpnService.class).setAction("stop"));
            return;
        }
        if (!SecureStore.hasStored(this)) { addSheet(); return; }
        // prepare returns null once the app holds VPN consent. A non-null intent is the system
        // dialog, whose answer arrives in onActivityResult under CONSENT.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, CONSENT);
        else AndroidCompat.startVpn(this);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A refused consent or a cancelled scan ends here, with nothing started or stored.
        if (result != RESULT_OK) return;
        // Consent leads straight to starting the tunnel. A QR scan result goes to store() like a
        // pasted link.
        if (request == CONSENT) AndroidCompat.startVpn(this);
        else if (request == QrScanActivity.REQUEST && data != null) store(data.getStringExtra(QrScanActivity.RESULT_LINK));
    }

    private void importLink(Intent intent) {
        // Only VIEW intents that carry data count, so a plain launcher intent leaves the stored
        // subscription alone.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            store(intent.getDataString());
    }

    /**
     * Stores a checked subscription link; a node picked under an earlier subscription is dropped.
     */
    boolean store(String raw) {
        String link;
        // Null input is passed on as empty, so the checker decides on it rather than a null
        // pointer.
        try { link = VpnSettings.subscription(raw == null ? "" : raw); }
        catch (Exception e) { message(R.string.invalid_link); return false; }
        // Saving can also fail. Either failure keeps the previous subscription and returns false,
        // which keeps the add sheet open.
        try { SecureStore.save(this, link); }
        catch (Exception e) { message(R.string.invalid_link); return false; }
        prefs().edit().putInt("node", 0).remove("node_name").apply();
        message(R.string.subscription_available);
        // A running tunnel is restarted on the new link. render then shows the entries that need a
        // stored subscription.
        applyChanges();
        render();
        return true;
    }

    private void addSheet() {
        HiveSheet sheet = new HiveSheet(this, t(R.string.add_subscription), t(R.string.add_hint), false);
        EditText input = HiveUi.input(this, t(R.string.paste_link));
        sheet.content.addView(input, spaced());
        // The sheet is closed before the scanner opens. Its result returns through
        // onActivityResult under QrScanActivity.REQUEST.
        sheet.content.addView(HiveUi.button(this, t(R.string.scan_qr) + " / " + t(R.string.image_qr), false, () -> {
            sheet.dismiss();
            startActivityForResult(new Intent(this, QrScanActivity.class), QrScanActivity.REQUEST);
        }), spaced());
        sheet.content.addView(label(t(R.string.get_subscription_hint), 13, muted));
        // The sheet closes only when store succeeds, so an invalid link can be corrected in place.
        sheet.primary(t(R.string.save), () -> { if (store(input.getText().toString())) sheet.dismiss(); });
        sheet.show();
    }

    private String catalogUrl() {
        // Checks the stored link again and appends format=mesh and relay=true as its query. Both
        // measure and refresh read this URL off the main thread.
        return VpnSettings.subscription(SecureStore.load(this)) + "?format=mesh&relay=true";
    }

    private void servers() {
        HiveSheet sheet = new HiveSheet(this, t(R.string.choose_server), t(R.string.server_rtt_hint), false);
        Map<Integer, String> names = new TreeMap<>();
        // Keys of location_names are node ids written as strings. Parsing them into a TreeMap
        // lists the servers in node id order.
        for (Map.Entry<String, ?> e : getSharedPreferences("location_names", MODE_PRIVATE).getAll().entrySet())
            names.put(Integer.parseInt(e.getKey()), String.valueOf(e.getValue()));
        if (names.isEmpty()) sheet.content.addView(label(t(R.string.no_routes), 14, muted));
        // The automatic row uses node 0 and no name, which chooseRow turns into removing
        // node_name.
        chooseRow(sheet, t(R.string.automatic), "", 0, null);
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            Integer ms = rtt.get(e.getKey());
            // No measurement shows unknown; a value at or above ServerLatency.FAILED shows failed;
            // anything else shows its milliseconds.
            chooseRow(sheet, e.getValue(), ms == null ? t(R.string.server_rtt_unknown) : ms >= ServerLatency.FAILED
                ? t(R.string.server_rtt_failed) : getString(R.string.server_rtt_ms, ms), e.getKey(), e.getValue());
        }
        // Checking closes this sheet; measure reopens it with the new times when it finishes.
        sheet.primary(t(R.string.server_rtt_check), () -> {
            sheet.dismiss();
            measure();
        });
        sheet.show();
    }

    private void chooseRow(HiveSheet sheet, String name, String value, int node, String nodeName) {
        // The row is marked when the stored node equals this one; for the automatic row that is
        // node 0.
        boolean selected = prefs().getInt("node", 0) == node;
        TextView row = HiveUi.button(this, value.isEmpty() ? name : name + " · " + value, selected, () -> {
            SharedPreferences.Editor edit = prefs().edit().putInt("node", node);
            (nodeName == null ? edit.remove("node_name") : edit.putString("node_name", nodeName)).apply();
            sheet.dismiss();
            // Picking restarts a running tunnel so it uses the new node, and the re-render updates
            // the server entry.
            applyChanges();
            render();
        });
        sheet.content.addView(row, spaced());
    }

    /**
     * Fetches the catalog over the physical network and keeps each node's best TCP connect time.
     */
    private void measure() {
        // Network and socket work runs on its own thread. rtt and the views are touched only on
        // the UI thread, through runOnUiThread.
        new Thread(() -> {
            try {
                MeshCatalog catalog = new MeshCatalog(this);
                JSONObject document = SubscriptionCache.validate(catalog.read(catalogUrl()));
                // The checked catalog is cached, so location names and the term also update when
                // measuring.
                SubscriptionCache.save(this, document);
                JSONArray profiles = document.getJSONArray("profiles");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < profiles.length(); i++) list.add(profiles.getJSONObject(i));
                android.net.Network network = catalog.network();
                Map<ServerLatency.Endpoint, Integer> results = ServerLatency.measure(ServerLatency.order(list),
                    (host, port) -> ServerLatency.connect(network, host, port), null, result -> {});
                Map<Integer, Integer> best = new HashMap<>();
                for (JSONObject profile : list) {
                    Integer ms = results.get(ServerLatency.endpoint(profile));
                    // Several profiles can share a node_id, and the smallest time wins: profiles
                    // of node 2 at 120 ms and 80 ms record 80. Profiles with no result are skipped
                    // and keep any earlier value in rtt.
                    if (ms != null) best.merge(profile.optInt("node_id"), ms, Math::min);
                }
                runOnUiThread(() -> { rtt.putAll(best); servers(); });
            } catch (Exception e) {
                // Any failure, from reading to validation, only shows a toast and leaves rtt
                // unchanged.
                runOnUiThread(() -> message(R.string.catalog_error));
            }
        }, "hive-rtt").start();
    }

    private void protocols() {
        HiveSheet sheet = new HiveSheet(this, t(R.string.protocol), null, false);
        // Every PROTOCOLS index is offered, including 0 for automatic choice. A pick saves the
        // index, restarts a running tunnel and re-renders.
        for (int i = 0; i < PROTOCOLS.length; i++) {
            int choice = i;
            sheet.content.addView(HiveUi.button(this, i == 0 ? t(R.string.automatic) : PROTOCOLS[i],
                prefs().getInt("protocol", 0) == i, () -> {
                    prefs().edit().putInt("protocol", choice).apply();
                    sheet.dismiss();
                    applyChanges();
                    render();
                }), spaced());
        }
        sheet.show();
    }

    private void routesPage() {
        body.addView(HiveUi.text(this, t(R.string.routes), 28, HiveUi.INK, true));
        body.addView(label(t(R.string.routes_intro), 14, muted));
        gap(body, 14);
        // SplitRoutes.mode decides the current mode. Each mode button writes split_mode, restarts
        // a running tunnel and re-renders.
        String mode = SplitRoutes.mode(this);
        String[] modes = {SplitRoutes.FULL, SplitRoutes.SELECTED, SplitRoutes.EXCEPT, SplitRoutes.LEGACY};
        int[] titles = {R.string.split_full, R.string.split_selected, R.string.split_except, R.string.split_legacy};
        for (int i = 0; i < modes.length; i++) {
            String choice = modes[i];
            body.addView(HiveUi.button(this, t(titles[i]), choice.equals(mode), () -> {
                prefs().edit().putString("split_mode", choice).apply();
                applyChanges();
                render();
            }), spaced());
        }
        // Full mode has no site or app rules, so the page ends after the mode buttons.
        if (SplitRoutes.FULL.equals(mode)) return;
        gap(body, 10);
        // Only preset modes get an on/off switch for their site list. It is stored per mode under
        // the mode name followed by _sites_enabled.
        if (SplitRoutes.preset(mode)) switchRow(body, t(R.string.split_sites_enabled), t(R.string.domains_hint),
            SplitRoutes.sitesEnabled(this), on -> {
                prefs().edit().putBoolean(mode + "_sites_enabled", on).apply();
                applyChanges();
            });
        body.addView(strong(t(R.string.sites), 17));
        gap(body, 6);
        List<String> sites = SplitRoutes.sites(this);
        // Copied into a new set because a set returned by getStringSet must not be modified. The
        // row buttons edit and store this copy.
        Set<String> disabled = new HashSet<>(prefs().getStringSet(SplitRoutes.disabledKey(mode), Collections.emptySet()));
        if (sites.isEmpty()) body.addView(label(t(R.string.empty_sites_hint), 13, muted));
        for (String site : sites) {
            boolean off = disabled.contains(site);
            LinearLayout row = HiveUi.row(this);
            TextView name = HiveUi.button(this, off ? site + " · " + t(R.string.rule_disabled) : site, !off, () -> {
                // remove returns false when the site was enabled, so one tap disables it and the
                // next tap enables it again.
                if (!disabled.remove(site)) disabled.add(site);
                prefs().edit().putStringSet(SplitRoutes.disabledKey(mode), disabled).apply();
                applyChanges();
                render();
            });
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            // Deleting drops the site from both the list and the disabled set, so a later re-add
            // starts enabled.
            row.addView(HiveUi.button(this, t(R.string.delete), false, () -> {
                List<String> rest = new ArrayList<>(sites);
                rest.remove(site);
                disabled.remove(site);
                prefs().edit().putString(SplitRoutes.sitesKey(mode), String.join("\n", rest))
                    .putStringSet(SplitRoutes.disabledKey(mode), disabled).apply();
                applyChanges();
                render();
            }));
            body.addView(row, spaced());
        }
        EditText input = HiveUi.input(this, t(R.string.add_site));
        body.addView(input, spaced());
        body.addView(HiveUi.button(this, t(SplitRoutes.EXCEPT.equals(mode) ? R.string.add_without_vpn : R.string.split_add_via),
            false, () -> {
                String site;
                // Input that RouteTarget.normalize refuses only shows a toast and leaves the list
                // as it was.
                try { site = RouteTarget.normalize(input.getText().toString()); }
                catch (IllegalArgumentException e) { message(R.string.invalid_domain); return; }
                List<String> next = new ArrayList<>(sites);
                // A site already listed is not added twice. A list that would grow past
                // SplitRoutes.LIMIT is refused with the same invalid-domain toast.
                if (!next.contains(site)) next.add(site);
                if (next.size() > SplitRoutes.LIMIT) { message(R.string.invalid_domain); return; }
                prefs().edit().putString(SplitRoutes.sitesKey(mode), String.join("\n", next)).apply();
                applyChanges();
                render();
            }), spaced());
        gap(body, 10);
        // Under own rules the stored app_mode chooses the apps' side; the picker writes it.
        String appMode = SplitRoutes.LEGACY.equals(mode) ? VpnSettings.appMode(this) : mode;
        if (SplitRoutes.LEGACY.equals(mode)) {
            // In legacy mode all three app choices are shown. "all" is written at once; the other
            // two open AppsPicker with the chosen side.
            String[] appModes = {"all", "include", "exclude"};
            int[] appTitles = {R.string.all_apps, R.string.include_apps, R.string.exclude_apps};
            for (int i = 0; i < appModes.length; i++) {
                String choice = appModes[i];
                body.addView(HiveUi.button(this, t(appTitles[i]), choice.equals(appMode), () -> {
                    if (!choice.equals("all")) { new AppsPicker(this, choice); return; }
                    prefs().edit().putString("app_mode", choice).apply();
                    applyChanges();
                    render();
                }), spaced());
            }
        }
        // Whenever the apps' side is not "all", an entry shows the number of saved apps and
        // reopens the picker for that side. Outside legacy, the split mode string itself is the
        // side passed.
        if (!appMode.equals("all")) entry(R.drawable.hv_plus, t(R.string.applications),
            getString(R.string.selected_apps, VpnSettings.apps(this).size()), () -> new AppsPicker(this, appMode));
        body.addView(label(t(R.string.routes_privacy), 12, muted));
    }

    private void accessPage() {
        body.addView(HiveUi.text(this, t(R.string.nav_access), 28, HiveUi.INK, true));
        body.addView(label(t(R.string.access_explained), 14, muted));
        gap(body, 16);
        SubscriptionTerm term = SubscriptionCache.term(this);
        body.addView(HiveUi.text(this, term.badge, 44, term.color(), true));
        SharedPreferences p = prefs();
        boolean stored = SecureStore.hasStored(this);
        // The first matching case wins: no stored link, unlimited, expired, a known expiry date
        // with days left, else unknown. subscription_expires is in seconds and is multiplied by
        // 1000, while subscription_updated below is already in milliseconds.
        String state = !stored ? t(R.string.access_not_added)
            : p.getBoolean("subscription_unlimited", false) ? t(R.string.access_unlimited)
            : term.expired ? t(R.string.subscription_expired)
            : p.contains("subscription_expires") ? getString(R.string.access_until, DateFormat.getDateInstance()
                .format(new Date(p.getLong("subscription_expires", 0) * 1000))) + " · " + getString(R.string.days, term.days)
            : t(R.string.term_unknown);
        body.addView(strong(state, 17));
        long updated = p.getLong("subscription_updated", 0);
        body.addView(label(updated == 0 ? t(R.string.not_updated) : t(R.string.updated) + ": "
            + DateFormat.getDateTimeInstance().format(new Date(updated)), 13, muted));
        gap(body, 16);
        if (!stored) {
            body.addView(HiveUi.button(this, t(R.string.add_subscription), true, this::addSheet), spaced());
            return;
        }
        body.addView(HiveUi.button(this, t(R.string.refresh_subscription), false, this::refresh), spaced());
        // Renew opens the checked subscription link itself with a VIEW intent.
        body.addView(HiveUi.button(this, t(R.string.renew), true, () ->
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VpnSettings.subscription(SecureStore.load(this)))))), spaced());
    }

    private void refresh() {
        // Does the same catalog read as measure but only caches the result. The page is rendered
        // again so the new term shows.
        new Thread(() -> {
            try {
                JSONObject catalog = SubscriptionCache.validate(new MeshCatalog(this).read(catalogUrl()));
                SubscriptionCache.save(this, catalog);
                runOnUiThread(() -> { message(R.string.updated); render(); });
            } catch (Exception e) {
                runOnUiThread(() -> message(R.string.catalog_error));
            }
        }, "hive-refresh").start();
    }

    private void settings() {
        HiveSheet sheet = new HiveSheet(this, t(R.string.settings), null, false);
        LinearLayout c = sheet.content;
        String[] themes = {"dark", "light", "ultra"};
        int[] themeNames = {R.string.theme_dark, R.string.theme_light, R.string.theme_ultra};
        c.addView(strong(t(R.string.theme), 15));
        LinearLayout themeRow = HiveUi.row(this);
        for (int i = 0; i < themes.length; i++) {
            String value = themes[i];
            themeRow.addView(HiveUi.button(this, t(themeNames[i]), value.equals(HiveTheme.mode), () -> {
                // The choice is saved and applied to HiveTheme before recreate, so the rebuilt
                // activity reads the new colors in onCreate.
                prefs().edit().putString("theme", value).apply();
                HiveTheme.set(value);
                sheet.dismiss();
                recreate();
            }), new LinearLayout.LayoutParams(0, -2, 1));
        }
        c.addView(themeRow, spaced());
        c.addView(HiveUi.button(this, t(R.string.language) + ": " + Language.name(this), false, () -> {
            sheet.dismiss();
            // The language list opens as its own sheet after this one closes.
            languages();
        }), spaced());
        switchRow(c, t(R.string.liquid_glass), t(R.string.liquid_glass_hint), GlassSurface.preference(this), on -> {
            prefs().edit().putBoolean("glass", on).apply();
            // Glass only changes drawing, so the page is re-rendered and the tunnel is left alone.
            render();
        });
        switchRow(c, t(R.string.share_quality), null, prefs().getBoolean(ClientQuality.PREF, false),
            on -> prefs().edit().putBoolean(ClientQuality.PREF, on).apply());
        c.addView(HiveUi.button(this, t(R.string.always_on), false,
            () -> startActivity(new Intent(Settings.ACTION_VPN_SETTINGS))), spaced());
        c.addView(HiveUi.button(this, t(R.string.check_updates), false, () -> updates.check(true)), spaced());
        c.addView(HiveUi.button(this, t(R.string.release_history), false, () -> {
            sheet.dismiss();
            ReleaseHistory.show(this);
        }), spaced());
        c.addView(HiveUi.button(this, t(R.string.diagnostics), false, () -> {
            sheet.dismiss();
            DiagnosticReport.show(this);
        }), spaced());
        c.addView(HiveUi.button(this, t(R.string.tour_replay), false, () -> {
            sheet.dismiss();
            new IntroTour(this);
        }), spaced());
        c.addView(HiveUi.button(this, t(R.string.privacy), false, () -> {
            sheet.dismiss();
            HiveSheet privacy = new HiveSheet(this, t(R.string.privacy), null, false);
            privacy.content.addView(label(t(R.string.privacy_text), 14, HiveUi.INK));
            privacy.primary(t(R.string.close), privacy::dismiss);
            privacy.show();
        }), spaced());
        sheet.show();
    }

    private void languages() {
        HiveSheet sheet = new HiveSheet(this, t(R.string.language), t(R.string.language_hint), false);
        String current = prefs().getString("language", "");
        for (String tag : Language.TAGS) {
            // The empty tag stands for the system language. Every other tag names its language in
            // that same language.
            String name = tag.isEmpty() ? t(R.string.system_language) : new java.util.Locale(tag).getDisplayLanguage(new java.util.Locale(tag));
            sheet.content.addView(HiveUi.button(this, name, tag.equals(current), () -> {
                prefs().edit().putString("language", tag).apply();
                sheet.dismiss();
                // recreate runs attachBaseContext again, which applies the saved language to the
                // new context.
                recreate();
            }), spaced());
        }
        sheet.show();
    }
}
