/*
 * Stand-in for the native tunnel engine (AmneziaWG and the box engine), which this machine can't
 * have. It checks what it is given the way the service relies on: a config it can't parse or a bad
 * descriptor fails with an exception; it opens one outbound socket and hands its descriptor to the
 * protector, and otherwise moves no traffic.
 */
package mobile;

import android.os.ParcelFileDescriptor;

import java.net.DatagramSocket;

import org.json.JSONObject;

public final class Mobile {
    public interface Protector {
        boolean protect(int fd);
    }

    static String directory;
    static DatagramSocket socket;

    public static void setup(String directory) {
        Mobile.directory = directory;
    }

    public static void startAwg(String config, int fd, Protector protector) throws Exception {
        if (!config.contains("private_key=") || !config.contains("public_key=")) throw new IllegalArgumentException("config");
        start(fd, protector);
    }

    public static void startBoxWithOwner(String json, int fd, Protector protector, String interfaceName, int interfaceIndex,
                                         String interfaceParameters, OwnerLookup owner, boolean debug) throws Exception {
        JSONObject box = new JSONObject(json);
        box.getJSONArray("outbounds");
        new JSONObject(interfaceParameters);
        if (interfaceName == null || interfaceIndex < 0) throw new IllegalArgumentException("interface");
        start(fd, protector);
    }

    static synchronized void start(int fd, Protector protector) throws Exception {
        stop();
        ParcelFileDescriptor.fromFd(fd).close();
        socket = new DatagramSocket();
        ParcelFileDescriptor own = ParcelFileDescriptor.fromDatagramSocket(socket);
        try {
            if (!protector.protect(own.getFd())) throw new IllegalStateException("protect");
        } finally {
            own.close();
        }
    }

    public static synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }
}
