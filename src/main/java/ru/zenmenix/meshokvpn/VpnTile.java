/*
 * The quick settings tile: it mirrors MeshVpnService's static state whenever the service asks it
 * to listen again, and a click starts or stops the tunnel. Starting needs the VPN consent and a
 * stored subscription; without either the click opens MainActivity instead.
 */
package ru.zenmenix.meshokvpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class VpnTile extends TileService {
    @Override public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean connecting = MeshVpnService.running && !MeshVpnService.connected;
        tile.setState(MeshVpnService.connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this, connecting ? R.drawable.ic_tile_pending : R.drawable.ic_vpn));
        tile.setLabel("Hive VPN");
        MeshVpnService.Location location = MeshVpnService.connectedLocation;
        tile.setSubtitle(MeshVpnService.connected && location != null ? location.name()
            : MeshVpnService.running ? MeshVpnService.status : Language.context(this).getString(R.string.disconnected));
        tile.updateTile();
    }

    @Override public void onClick() {
        if (MeshVpnService.running) {
            startService(new Intent(this, MeshVpnService.class).setAction("stop"));
        } else if (!SecureStore.hasStored(this) || VpnService.prepare(this) != null) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        } else {
            AndroidCompat.startVpn(this);
        }
    }
}
