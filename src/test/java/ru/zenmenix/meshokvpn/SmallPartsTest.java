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
}
