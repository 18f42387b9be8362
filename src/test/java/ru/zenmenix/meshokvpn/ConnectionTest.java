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
import org.robolectric.shadows.ShadowLooper;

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
        assertTrue(activity.store(MainActivityTest.LINK));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Device.run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        Device.run();
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    static View honey(View view) {
        return MainActivityTest.find(view, shown -> shown instanceof HoneyView);
    }

    int connect() throws InterruptedException {
        honey(activity.root).performClick();
        Device.consent(activity);
        // The screen follows the service's broadcast, which comes after its state is set.
        await(() -> MeshVpnService.connected && MainActivityTest.texts(activity.root).contains(activity.t(R.string.connected)));
        String screen = MainActivityTest.texts(activity.root);
        assertTrue(screen, screen.contains(activity.t(R.string.connected)));
        assertTrue(screen, screen.contains(MeshVpnService.connectedLocation.name()));
        // A remembered working route is tried before the catalog is measured, so it has no RTT yet.
        assertEquals(MeshVpnService.connectedLatencyMs >= 0, screen.contains(activity.getString(R.string.server_rtt_ms, MeshVpnService.connectedLatencyMs)));
        assertTrue(screen, screen.contains(MeshVpnService.connectedProtocol));
        return MeshVpnService.connectedLocation.nodeId();
    }

    void disconnect() throws InterruptedException {
        honey(activity.root).performClick();
        await(() -> !MeshVpnService.running && Device.service(MeshVpnService.class) == null);
        assertTrue(MainActivityTest.texts(activity.root).contains(activity.t(R.string.ready)));
    }

    @Test public void connectsAndDisconnects() throws Exception {
        connect();
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(activity.t(R.string.disconnect), shown.actions[0].title.toString());
        disconnect();
    }

    @Test public void failingNodeMovesToTheOther() throws Exception {
        int first = connect();
        disconnect();
        Internet.down(first);
        assertNotEquals(first, connect());
        disconnect();
    }

    /** Sends a report from the settings' diagnostics sheet; the sheet shows the outcome it awaits. */
    void sendReport(String outcome) throws InterruptedException {
        MainActivityTest.tap(activity, activity.t(R.string.settings));
        MainActivityTest.tap(activity, activity.t(R.string.diagnostics));
        MainActivityTest.tap(activity, activity.getString(R.string.send_report));
        ReportOutbox outbox = new ReportOutbox(activity);
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> outbox.status(SecureStore.snapshot(activity)).equals(outcome) && MainActivityTest.texts(sheet).contains(
            outcome.equals("received") ? activity.getString(R.string.report_received, outbox.receipt()) : activity.getString(R.string.report_queued)));
        MainActivityTest.tap(activity, activity.getString(R.string.close));
    }

    @Test public void diagnosticsReportReachesTheServiceOnceAnHour() throws Exception {
        Internet.reported.clear();
        connect();
        disconnect();
        sendReport("received");
        int receipt = new ReportOutbox(activity).receipt();
        sendReport("limited");
        // An hour later the scheduled delivery job sends the report that was kept.
        Internet.reported.clear();
        await(() -> new ReportOutbox(activity).receipt() == receipt + 1);
    }

    @Test public void bothNodesDownEndOnTheTorReserveOnceTorStarts() throws Exception {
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
            await(() -> MeshVpnService.connected && MainActivityTest.texts(activity.root).contains(MeshVpnService.connectedLocation.name()));
            assertEquals(0, MeshVpnService.connectedLocation.nodeId());
            // A guard attempt refreshed the relay directory, which holds a full pool.
            await(() -> !activity.getSharedPreferences("tor_directory", 0).getString("directory", "").isEmpty());
            disconnect();
        } finally {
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
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> MainActivityTest.texts(sheet).contains("org.example.notes\nTelegram\norg.telegram.messenger"));
        MainActivityTest.tap(activity, activity.t(R.string.save));
        assertEquals(activity.t(R.string.choose_one_app), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        MainActivityTest.tap(activity, "Telegram");
        MainActivityTest.tap(activity, activity.t(R.string.save));
        assertEquals("include", activity.prefs().getString("app_mode", ""));
        MainActivityTest.tap(activity, activity.t(R.string.nav_vpn));
        connect();
        assertEquals(java.util.List.of("org.telegram.messenger", activity.getPackageName()), Device.Tunnel.config.allowedApplications);
        disconnect();
    }

    @Test public void amneziawgStartsWithTheConfigKeysInHex() throws Exception {
        activity.prefs().edit().putInt("protocol", 1).apply();
        int node = connect();
        assertEquals("amneziawg", MeshVpnService.connectedProtocol);
        assertTrue(mobile.Mobile.config().contains("private_key=" + java.util.HexFormat.of().formatHex(Internet.keys.get(node)[0]) + "\n"));
        disconnect();
    }
}
