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
        MeshVpnService.running = true;
        MeshVpnService.connected = true;
        MeshVpnService.connectedLocation = new MeshVpnService.Location(1, "Amsterdam");
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Amsterdam", tile.getQsTile().getSubtitle());
        tile.onClick();
        Intent stop = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop", stop.getAction());
        MeshVpnService.running = MeshVpnService.connected = false;
        MeshVpnService.connectedLocation = null;
    }

    @Test public void ownerBelowApi29ComesFromProcTables() throws Exception {
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            int uid = new SocketOwner(RuntimeEnvironment.getApplication(), java.util.Set.of())
                .owner(6, "127.0.0.1", client.getLocalPort(), "127.0.0.1", server.getLocalPort());
            assertEquals(new com.sun.security.auth.module.UnixSystem().getUid(), (long) uid);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }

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
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) code.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        assertEquals(link, QrImage.read(RuntimeEnvironment.getApplication(), png(code)));
        android.graphics.Bitmap blank = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        assertThrows(Exception.class, () -> QrImage.read(RuntimeEnvironment.getApplication(), png(blank)));
    }
}
