/*
 * Stand-in for the native tunnel engine (AmneziaWG and the box engine), which this machine can't
 * have. It checks what it is given the way the service relies on: a config it can't parse or a bad
 * descriptor fails with an exception; it opens one outbound socket and hands its descriptor to the
 * protector. It reads no packets: the host's VPN network (host.Device) sends the connections made
 * on it through the outbound server the engine was started with (the box's outbound, its xray
 * outbound when it has one, or the amneziawg config's endpoint), as the engine would, and tells it
 * of each one, so that it asks the owner lookup it was given and prints the answer.
 */
package mobile;

import android.os.ParcelFileDescriptor;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.json.JSONObject;

public final class Mobile {
    public interface Protector {
        boolean protect(int fd);
    }

    static String directory;
    static DatagramChannel socket;
    static volatile InetSocketAddress outbound;
    static volatile String type;
    static volatile String config;
    static volatile OwnerLookup owner;

    /** The outbound server the running engine sends through, or null while stopped. */
    public static InetSocketAddress outbound() { return outbound; }

    /** The running outbound's type: "socks" for the Tor reserve, else the tunnel protocol. */
    public static String type() { return type; }

    /** The configuration the engine was last started with: amneziawg's text or the box's JSON. */
    public static String config() { return config; }

    public static void setup(String directory) {
        Mobile.directory = directory;
    }

    public static void startAwg(String config, int fd, Protector protector) throws Exception {
        if (!config.contains("private_key=") || !config.contains("public_key=")) throw new IllegalArgumentException("config");
        start(fd, protector);
        Mobile.config = config;
        type = "amneziawg";
        for (String line : config.split("\n"))
            if (line.startsWith("endpoint=")) outbound = new InetSocketAddress(line.substring(9, line.lastIndexOf(':')),
                Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
    }

    public static void startBoxWithOwner(String json, int fd, Protector protector, String interfaceName, int interfaceIndex,
                                         String interfaceParameters, OwnerLookup owner, boolean debug) throws Exception {
        JSONObject box = new JSONObject(json);
        JSONObject proxy = box.getJSONArray("outbounds").getJSONObject(0);
        new JSONObject(interfaceParameters);
        if (interfaceName == null || interfaceIndex < 0) throw new IllegalArgumentException("interface");
        start(fd, protector);
        config = json;
        type = proxy.getString("type");
        outbound = new InetSocketAddress(proxy.getString("server"), proxy.getInt("server_port"));
        JSONObject xray = box.optJSONObject("mesh_xray");
        if (xray != null) {
            JSONObject next = xray.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            outbound = new InetSocketAddress(next.getString("address"), next.getInt("port"));
        }
        Mobile.owner = owner;
    }

    /** A connection the engine carries: with an owner lookup, it asks the owner's uid and selected package. */
    public static void carry(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        OwnerLookup lookup = owner;
        if (lookup == null) return;
        int uid = lookup.owner(protocol, local.getAddress().getHostAddress(), local.getPort(), remote.getAddress().getHostAddress(), remote.getPort());
        String selected = lookup.selectedPackage(uid);
        System.out.println("(engine: " + local + " → " + remote + " · owner " + uid + " · " + (selected.isEmpty() ? "none" : selected) + ")");
    }

    static synchronized void start(int fd, Protector protector) throws Exception {
        stop();
        ParcelFileDescriptor.fromFd(fd).close();
        socket = DatagramChannel.open();
        java.lang.reflect.Field descriptor = socket.getClass().getDeclaredField("fdVal");
        descriptor.setAccessible(true);
        if (!protector.protect(descriptor.getInt(socket))) throw new IllegalStateException("protect");
    }

    public static synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (java.io.IOException ignored) {}
        socket = null;
        outbound = null;
        owner = null;
    }
}
