/*
 * Robolectric tests of separate app parts with no screen flow between them. They cover the quick
 * settings tile, the socket-owner lookup below API 29, reading QR codes from images, the report
 * outbox's handling of server answers, release-feed parsing and download checks, and the choice of
 * Tor guards from a relay directory. Where a test sets static state or the SDK level, it puts it
 * back before it ends.
 */
package ru.zenmenix.meshokvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.service.quicksettings.Tile;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    @Test public void tileShowsStateAndStopsRunningService() {
        VpnTile tile = Robolectric.setupService(VpnTile.class);
        // These statics stand for a running, connected VPN, which onStartListening reads into the
        // tile's state and subtitle.
        MeshVpnService.running = true;
        MeshVpnService.connected = true;
        MeshVpnService.connectedLocation = new MeshVpnService.Location(1, "Amsterdam");
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Amsterdam", tile.getQsTile().getSubtitle());
        // A tap while the service runs is expected to start it with the stop action.
        tile.onClick();
        Intent stop = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop", stop.getAction());
        // Reset so later tests do not see a connected VPN.
        MeshVpnService.running = MeshVpnService.connected = false;
        MeshVpnService.connectedLocation = null;
    }

    @Test public void ownerBelowApi29ComesFromProcTables() throws Exception {
        // Forcing SDK_INT to 28 makes SocketOwner take its path for levels below 29.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        // A loopback server on a free port with a backlog of one, plus a connected client, gives a
        // real TCP connection in the host's tables.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            // Protocol 6 is TCP. The lookup is for the client's local port and the server's port.
            int uid = new SocketOwner(RuntimeEnvironment.getApplication(), java.util.Set.of())
                .owner(6, "127.0.0.1", client.getLocalPort(), "127.0.0.1", server.getLocalPort());
            // Both sockets belong to this JVM process, so the owner found must be the host user's
            // uid as UnixSystem reports it.
            assertEquals(new com.sun.security.auth.module.UnixSystem().getUid(), (long) uid);
        } finally {
            // Put back in finally, so later tests see level 35 even when the lookup fails.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * Writes the bitmap to a temporary PNG and returns a file URI that QrImage.read can open. PNG
     * is lossless, so the quality value does not matter.
     */
    static android.net.Uri png(android.graphics.Bitmap bitmap) throws Exception {
        java.io.File file = java.io.File.createTempFile("qrcode", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return android.net.Uri.fromFile(file);
    }

    @Test public void qrImageGivesLinkAndBlankImageFails() throws Exception {
        String link = MainActivityTest.LINK;
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
            .encode(link, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        android.graphics.Bitmap code = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        // The encoder was asked for 300 by 300, so each matrix cell maps to one pixel: set cells
        // are black and the rest white.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) code.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        assertEquals(link, QrImage.read(RuntimeEnvironment.getApplication(), png(code)));
        android.graphics.Bitmap blank = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        // An all-white image holds no code, so read must throw.
        assertThrows(Exception.class, () -> QrImage.read(RuntimeEnvironment.getApplication(), png(blank)));
    }

    @Test public void reportOutboxFinishesOrKeepsReportByAnswer() throws Exception {
        ReportOutbox outbox = new ReportOutbox(RuntimeEnvironment.getApplication());
        // Each pair is the HTTP status the sender fails with and whether deliver should return
        // true. The matching status is the one the outbox should then report. 401 and 400 end as
        // access and rejected. 408 and 500 stay pending, and 429 reads as limited.
        int[][] answers = {{401, 0}, {400, 0}, {408, 1}, {500, 1}, {429, 1}};
        String[] statuses = {"access", "rejected", "pending", "pending", "limited"};
        for (int i = 0; i < answers.length; i++) {
            int status = answers[i][0];
            outbox.enqueue("s" + i, "{}", 0);
            // The sender never succeeds; it throws HttpFailure carrying the status.
            assertEquals(answers[i][1] == 1, outbox.deliver("s" + i, 1, (subscription, body) -> { throw new InternetProbe.HttpFailure(status); }));
            assertEquals(statuses[i], outbox.status("s" + i));
        }
        // The kept body is not replaced; it expires at its lifetime, unsent.
        outbox.enqueue("s4", "{\"b\":2}", 5);
        assertEquals("{}", outbox.pending("s4"));
        // At LIFETIME, the kept body of s4 expires without the sender being called.
        assertFalse(outbox.deliver("s4", ReportOutbox.LIFETIME, (subscription, body) -> { throw new AssertionError(); }));
        assertEquals("expired", outbox.status("s4"));
        // A body queued for another subscription is dropped, not sent.
        outbox.enqueue("s5", "{}", 0);
        // Delivering for s6 drops the body queued under s5, and the sender must not run.
        assertFalse(outbox.deliver("s6", 1, (subscription, body) -> { throw new AssertionError(); }));
        assertEquals("", outbox.pending("s5"));
    }

    @Test public void releaseFeedAndDownloadAreChecked() throws Exception {
        String feed = "{\"version_code\":32,\"version\":\"0.8.28\",\"url\":\"https://updates.example/downloads/HiveVPN-LTE-0.8.28.apk\","
            + "\"sha256\":\"2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824\",\"bytes\":5}";
        // The current version code 31 is below the feed's 32, so a release is returned.
        AppRelease release = AppRelease.parse(feed, 31);
        // verify checks the stream against the declared sha256 and byte count. The test expects
        // this five-byte stream to pass, one changed byte to fail and a sixth byte to fail.
        assertTrue(release.verify(new java.io.ByteArrayInputStream("hello".getBytes())));
        assertFalse(release.verify(new java.io.ByteArrayInputStream("hellO".getBytes())));
        assertFalse(release.verify(new java.io.ByteArrayInputStream("hello!".getBytes())));
        // The same version code is not newer, so parse gives null.
        assertNull(AppRelease.parse(feed, 32));
        // A download URL on another host is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AppRelease.parse(feed.replace("updates.example", "evil.example"), 31));
    }

    @Test public void guardsKeepOnePublicAddressPerNetworkAndSystem() throws Exception {
        org.json.JSONArray relays = new org.json.JSONArray();
        // Each entry is an address and an AS. All relays carry the same flags, so only the address
        // and the network decide which ones stay.
        String[][] entries = {{"100.64.0.1", "AS1"}, {"100.64.9.9", "AS2"}, {"10.0.0.1", "AS3"}, {"100.65.0.1", "AS1"},
            {"100.66.0.1", "AS4"}, {"100.67.0.1", "AS5"}, {"100.68.0.1", "AS6"}, {"100.69.0.1", "AS7"}, {"100.70.0.1", "AS8"}};
        for (int i = 0; i < entries.length; i++)
            relays.put(new org.json.JSONObject().put("fingerprint", String.format("%040X", i)).put("as", entries[i][1])
                .put("or_addresses", new org.json.JSONArray().put(entries[i][0] + ":9001"))
                .put("flags", new org.json.JSONArray().put("Guard").put("Fast").put("Stable").put("Running").put("Valid")));
        String directory = new org.json.JSONObject().put("relays", relays).toString();
        // The second shares a /16, the third is private and the fourth shares an AS: six remain.
        assertEquals(java.util.List.of("100.64.0.1:9001", "100.66.0.1:9001", "100.67.0.1:9001", "100.68.0.1:9001",
            "100.69.0.1:9001", "100.70.0.1:9001"), TorGuards.parse(directory).stream().map(TorGuards.Guard::address).toList());
        // Removing the last relay leaves five qualifying guards, which parse is expected to refuse
        // with IOException.
        relays.remove(8);
        assertThrows(java.io.IOException.class, () -> TorGuards.parse(new org.json.JSONObject().put("relays", relays).toString()));
    }
}
