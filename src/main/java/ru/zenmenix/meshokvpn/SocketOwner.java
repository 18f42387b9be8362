/*
 * Implements OwnerLookup: a connection's protocol and local and remote addresses are mapped to the
 * owning app's uid through ConnectivityManager, then that uid's packages are checked against a
 * fixed set of selected package names.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetSocketAddress;
import java.util.Set;

import mobile.OwnerLookup;

final class SocketOwner implements OwnerLookup {
    private final Context context;
    private final Set<String> packages;
    SocketOwner(Context context, Set<String> packages){this.context=context;this.packages=packages;}
    /**
     * Any RuntimeException from the lookup, such as SecurityException when the caller may not
     * query owners, gives -1.
     */
    @Override public int owner(int protocol,String local,int localPort,String remote,int remotePort){
        if (Build.VERSION.SDK_INT < 29) return LegacySocketOwner.find(protocol,local,localPort,remote,remotePort);
        try { return context.getSystemService(ConnectivityManager.class).getConnectionOwnerUid(protocol,
                new InetSocketAddress(local,localPort), new InetSocketAddress(remote,remotePort));
        } catch (RuntimeException ignored) { return -1; }
    }
    /**
     * A shared uid can map to several packages; the first one in the set wins, and "" means none
     * or an unknown uid.
     */
    @Override public String selectedPackage(int uid){
        String[] names = context.getPackageManager().getPackagesForUid(uid);
        if (names != null) for (String name : names) if (packages.contains(name)) return name;
        return "";
    }
}
