/*
 * Static helpers that start MeshVpnService as a foreground service, build notifications on the
 * "vpn" channel id, and report whether this app cannot yet request package installs.
 */
package ru.zenmenix.meshokvpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

final class AndroidCompat {
    static void startVpn(Context context) { context.startForegroundService(new Intent(context, MeshVpnService.class)); }
    static Notification.Builder notification(Context context) { return new Notification.Builder(context, "vpn"); }
    static boolean needsInstallPermission(Context context) { return !context.getPackageManager().canRequestPackageInstalls(); }
}
