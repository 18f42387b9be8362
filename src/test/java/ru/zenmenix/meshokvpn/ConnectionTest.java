/*
 * Drives MainActivity end to end under Robolectric, with Device shadows for the tunnel, VPN,
 * network, downloads and package owners, and host.Internet serving the catalog and nodes. The
 * setup starts the device, launches the activity, skips the tour and stores a link, so every test
 * begins disconnected with a subscription. Tests tap through the real screens and call connect and
 * disconnect. await pumps the device and the main looper until the screen or MeshVpnService's
 * static state matches. Tests that take nodes down bring them up again in finally.
 */
package ru.zenmenix.meshokvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import host.Internet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Vpn.class, Device.Net.class, Device.Downloads.class, Device.Owners.class})
public class ConnectionTest {
    MainActivity activity;

    @Before public void connectable() throws Exception {
        Device.start();
        activity = MainActivityTest.launch();
        MainActivityTest.tap(activity, activity.getString(R.string.tour_skip));
        // store must accept the test link, since every test below relies on a stored subscription.
        assertTrue(activity.store(MainActivityTest.LINK));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each of up to 400 rounds runs pending device work, advances the main looper by 100 ms
        // and sleeps 50 ms of real time so background threads can progress. That gives roughly 20
        // s of real time before the final assertion fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Device.run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One last pump lets work finished in the last round reach the screen before the condition
        // is asserted.
        Device.run();
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    static View honey(View view) {
        // The honeycomb carries no text to tap, so it is found by type.
        return MainActivityTest.find(view, shown -> shown instanceof HoneyView);
    }

    int connect() throws InterruptedException {
        return connect(true);
    }

    /** Connects from the honeycomb, or awaits a connection already started. */
    int connect(boolean tap) throws InterruptedException {
        if (tap) honey(activity.root).performClick();
        Device.consent(activity);
        // The screen follows the service's broadcast, which comes after its state is set.
        await(() -> MeshVpnService.connected && MainActivityTest.texts(activity.root).contains(activity.t(R.string.connected)));
        String screen = MainActivityTest.texts(activity.root);
        assertTrue(screen, screen.contains(activity.t(R.string.connected)));
        // The location name, the protocol and, when known, the latency must all appear among the
        // info lines updateUi builds.
        assertTrue(screen, screen.contains(MeshVpnService.connectedLocation.name()));
        // A remembered working route is tried before the catalog is measured, so it has no RTT yet.
        assertEquals(MeshVpnService.connectedLatencyMs >= 0, screen.contains(activity.getString(R.string.server_rtt_ms, MeshVpnService.connectedLatencyMs)));
        assertTrue(screen, screen.contains(MeshVpnService.connectedProtocol));
        // The node id lets callers take that node down and check that a later connection avoids
        // it.
        return MeshVpnService.connectedLocation.nodeId();
    }

    void disconnect() throws InterruptedException {
        honey(activity.root).performClick();
        // Both the static flag and the service instance must be gone, so the next connect starts a
        // fresh service.
        await(() -> !MeshVpnService.running && Device.service(MeshVpnService.class) == null);
        assertTrue(MainActivityTest.texts(activity.root).contains(activity.t(R.string.ready)));
    }

    @Test public void connectsAndDisconnects() throws Exception {
        connect();
        // The first notification is expected to be the service's, with disconnect as its first
        // action.
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(activity.t(R.string.disconnect), shown.actions[0].title.toString());
        disconnect();
    }

    @Test public void failingNodeMovesToTheOther() throws Exception {
        int first = connect();
        disconnect();
        Internet.down(first);
        try {
            assertNotEquals(first, connect());
            // The trace sheet lists the down node's failed stage.
            String host = Internet.data.getJSONArray("nodes").getJSONObject(first - 1).getString("host");
            MainActivityTest.tap(activity, activity.t(R.string.connection_trace));
            String trace = MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // The trace must hold a line with the host and a port, followed by a line that begins
            // with the failure mark.
            assertTrue(trace, trace.matches("(?s).*\n" + host + ":\\d+[^\n]*\n×  .*"));
            ShadowDialog.getLatestDialog().dismiss();
            disconnect();
        } finally {
            Internet.up(first);
        }
    }

    /** With the chosen server down, the help banner's "Try automatic" connects through the other node. */
    @Test public void tryAutomaticLeavesTheChosenServerThatIsDown() throws Exception {
        int first = connect();
        String name = MeshVpnService.connectedLocation.name();
        disconnect();
        MainActivityTest.tap(activity, activity.t(R.string.server));
        // No measurement has run, so the server row is labelled with unknown RTT.
        MainActivityTest.tap(activity, name + " · " + activity.t(R.string.server_rtt_unknown));
        Internet.down(first);
        try {
            honey(activity.root).performClick();
            // With the chosen server down, the help banner offers the automatic choice.
            await(() -> MainActivityTest.texts(activity.root).contains(activity.t(R.string.try_automatic)));
            MainActivityTest.tap(activity, activity.t(R.string.try_automatic));
            // connect(false) only awaits, since tapping the banner already started the connection.
            assertNotEquals(first, connect(false));
            // The server entry now reads automatic, so the choice of the down node was dropped.
            assertTrue(MainActivityTest.texts(activity.root).contains(activity.t(R.string.server) + "\n" + activity.t(R.string.automatic) + "\n"));
            disconnect();
        } finally {
            Internet.up(first);
        }
    }

    /** Under "Only selected" an invalid site is refused, and an added one is in the domains the next connect gives the engine. */
    @Test public void siteAddedUnderOnlySelectedReachesTheEngine() throws Exception {
        MainActivityTest.tap(activity, activity.t(R.string.routes));
        // The first EditText found on the routes page is the site input.
        android.widget.EditText site = (android.widget.EditText) MainActivityTest.find(activity.root, shown -> shown instanceof android.widget.EditText);
        site.setText("not a site");
        MainActivityTest.tap(activity, activity.t(R.string.split_add_via));
        assertEquals(activity.t(R.string.invalid_domain), ShadowToast.getTextOfLatestToast());
        // A full URL is accepted; the engine config later holds just its host, in quotes.
        site.setText("https://example.org/page");
        MainActivityTest.tap(activity, activity.t(R.string.split_add_via));
        MainActivityTest.tap(activity, activity.t(R.string.nav_vpn));
        connect();
        assertTrue(mobile.Mobile.config().contains("\"example.org\""));
        disconnect();
    }

    @Test public void refreshShowsTheCatalogTerm() throws Exception {
        MainActivityTest.tap(activity, activity.t(R.string.nav_access));
        MainActivityTest.tap(activity, activity.t(R.string.refresh_subscription));
        // The fake catalog's term ends 30 days from now. The expected line uses that date in the
        // same date format accessPage uses.
        long expires = System.currentTimeMillis() + 30 * 86_400_000L;
        await(() -> MainActivityTest.texts(activity.root).contains(activity.getString(R.string.access_until,
            java.text.DateFormat.getDateInstance().format(new java.util.Date(expires))) + " · " + activity.getString(R.string.days, 30)));
    }

    @Test public void qualityIsSharedOnlyWhileTheSettingIsOn() throws Exception {
        Internet.quality.clear();
        connect();
        disconnect();
        // With the setting off, a whole connection sent no quality data.
        assertTrue(Internet.quality.isEmpty());
        MainActivityTest.tap(activity, activity.t(R.string.settings));
        // Tapping the row's title flips its toggle through the row click.
        MainActivityTest.tap(activity, activity.t(R.string.share_quality));
        ShadowDialog.getLatestDialog().dismiss();
        connect();
        // With the setting on, quality data arrives in the background, so it is awaited.
        await(() -> !Internet.quality.isEmpty());
        disconnect();
    }

    /** Sends a report from the settings' diagnostics sheet; the sheet shows the outcome it awaits. */
    void sendReport(String outcome) throws InterruptedException {
        MainActivityTest.tap(activity, activity.t(R.string.settings));
        MainActivityTest.tap(activity, activity.t(R.string.diagnostics));
        MainActivityTest.tap(activity, activity.getString(R.string.send_report));
        ReportOutbox outbox = new ReportOutbox(activity);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both the outbox status and the sheet text are awaited, since the sheet updates only
        // after the send finishes.
        await(() -> outbox.status(SecureStore.snapshot(activity)).equals(outcome) && MainActivityTest.texts(sheet).contains(
            outcome.equals("received") ? activity.getString(R.string.report_received, outbox.receipt()) : activity.getString(R.string.report_queued)));
        MainActivityTest.tap(activity, activity.getString(R.string.close));
    }

    @Test public void diagnosticsReportReachesTheServiceOnceAnHour() throws Exception {
        Internet.reported.clear();
        connect();
        disconnect();
        // The first report is received and gets a receipt; a second one within the hour is only
        // kept as limited.
        sendReport("received");
        int receipt = new ReportOutbox(activity).receipt();
        sendReport("limited");
        // An hour later the scheduled delivery job sends the report that was kept.
        Internet.reported.clear();
        await(() -> new ReportOutbox(activity).receipt() == receipt + 1);
    }

    @Test public void bothNodesDownEndOnTheTorReserveOnceTorStarts() throws Exception {
        // Moving the native Tor library away makes the Tor start fail, so the reserve's launch
        // stage is recorded as failed.
        java.io.File tor = new java.io.File(activity.getApplicationInfo().nativeLibraryDir, "libTor.so");
        java.io.File away = new java.io.File(tor.getPath() + ".away");
        assertTrue(tor.renameTo(away));
        try {
            Internet.down(1);
            Internet.down(2);
            honey(activity.root).performClick();
            Device.consent(activity);
            // The stage is added after the trace row, and an immediate retry starts over, so both are awaited.
            await(() -> ConnectionTrace.snapshot().stream().anyMatch(row -> row.state() == ConnectionTrace.State.FAILED
                && row.detail().startsWith("Tor · запуск ·")) && TorReserve.lastStage.startsWith("Tor · запуск · interface · IOException"));
            assertTrue(away.renameTo(tor));
            // With the library back, the retry connects through the Tor reserve, which reports
            // node id 0.
            await(() -> MeshVpnService.connected && MainActivityTest.texts(activity.root).contains(MeshVpnService.connectedLocation.name()));
            assertEquals(0, MeshVpnService.connectedLocation.nodeId());
            // A guard attempt refreshed the relay directory, which holds a full pool.
            await(() -> !activity.getSharedPreferences("tor_directory", 0).getString("directory", "").isEmpty());
            disconnect();
        } finally {
            // Renames the library back in case an assertion failed before it was restored.
            away.renameTo(tor);
            Internet.up(1);
            Internet.up(2);
        }
    }

    /** Under own rules "Only selected apps" opens the picker; the saved app alone and this one take the tunnel. */
    @Test public void selectedAppTakesTheTunnel() throws Exception {
        MainActivityTest.tap(activity, activity.t(R.string.routes));
        MainActivityTest.tap(activity, activity.t(R.string.split_legacy));
        MainActivityTest.tap(activity, activity.t(R.string.include_apps));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> MainActivityTest.texts(sheet).contains("org.example.notes\nTelegram\norg.telegram.messenger"));
        MainActivityTest.tap(activity, activity.t(R.string.save));
        // Saving with no app picked is refused with a toast.
        assertEquals(activity.t(R.string.choose_one_app), ShadowToast.getTextOfLatestToast());
        MainActivityTest.tap(activity, "Telegram");
        MainActivityTest.tap(activity, activity.t(R.string.save));
        assertEquals("include", activity.prefs().getString("app_mode", ""));
        // Reopened, the picker counts the saved app once its list is loaded.
        MainActivityTest.tap(activity, activity.t(R.string.applications));
        View reopened = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> MainActivityTest.texts(reopened).contains("Telegram\n") && MainActivityTest.texts(reopened).contains(activity.getString(R.string.selected_apps, 1)));
        MainActivityTest.tap(activity, activity.t(R.string.save));
        MainActivityTest.tap(activity, activity.t(R.string.nav_vpn));
        connect();
        // Under include, only the picked app and this app's own package are allowed into the
        // tunnel.
        assertEquals(java.util.List.of("org.telegram.messenger", activity.getPackageName()), Device.Tunnel.config.allowedApplications);
        disconnect();
    }

    @Test public void amneziawgStartsWithTheConfigKeysInHex() throws Exception {
        // Site routing leaves amneziawg out, so the whole device takes the tunnel.
        activity.prefs().edit().putInt("protocol", 1).putString("split_mode", SplitRoutes.FULL).apply();
        int node = connect();
        // Protocol index 1 is amneziawg in MainActivity.PROTOCOLS.
        assertEquals("amneziawg", MeshVpnService.connectedProtocol);
        // The node's first key from the fake Internet must appear in the engine config as
        // lowercase hex on a private_key line.
        assertTrue(mobile.Mobile.config().contains("private_key=" + java.util.HexFormat.of().formatHex(Internet.keys.get(node)[0]) + "\n"));
        disconnect();
    }
}
