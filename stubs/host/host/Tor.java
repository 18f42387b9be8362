/*
 * Stand-in for the Tor client, which this machine can't have. Device.start places a launcher for
 * it as libTor.so in the app's native library folder, and TorReserve runs it there as its own
 * process. It checks the arguments TorReserve gives (a data directory, SocksPort auto, bridges
 * through the app's local forwarders, the obfs4 transport for obfs4 bridges, notices on stdout),
 * opens its SOCKS port on 127.0.0.1 and logs that port and its bootstrap progress as Tor does. It
 * reaches no bridge: each SOCKS CONNECT goes to the internet stand-in's Tor exit relay on this
 * machine (the tor.exit property), never to another address. It ends when its owner stops it or
 * closes its input.
 */
package host;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tor {
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("-");
            options.computeIfAbsent(args[i], name -> new ArrayList<>()).add(valued ? args[++i] : "");
        }
        List<String> bridges = options.getOrDefault("--Bridge", List.of());
        String problem = !new File(first(options, "--DataDirectory")).isDirectory() ? "DataDirectory is not a directory"
            : !first(options, "--SocksPort").equals("auto") ? "SocksPort must be auto"
            : !first(options, "--UseBridges").equals("1") || bridges.isEmpty() ? "UseBridges 1 needs bridges"
            : !first(options, "--Log").equals("notice stdout") ? "notices must go to stdout"
            : bridges.stream().anyMatch(bridge -> !bridge.matches("(obfs4 )?127[.]0[.]0[.]1:[0-9]+ [0-9A-F]{40}( .*)?"))
            ? "a bridge is not a local forwarder with a fingerprint"
            : bridges.stream().anyMatch(bridge -> bridge.startsWith("obfs4 "))
                && !first(options, "--ClientTransportPlugin").startsWith("obfs4 exec /") ? "obfs4 bridges need the obfs4 transport" : null;
        if (problem != null) {
            System.out.println("[err] " + problem);
            System.exit(1);
        }
        String[] exit = System.getProperty("tor.exit").split(":");
        InetSocketAddress relay = new InetSocketAddress(InetAddress.getByName(exit[0]), Integer.parseInt(exit[1]));
        if (!relay.getAddress().isLoopbackAddress()) throw new IllegalArgumentException("exit must be on this machine");
        ServerSocket socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread owner = new Thread(() -> {
            try { System.in.transferTo(OutputStream.nullOutputStream()); } catch (Exception ignored) {}
            System.exit(0);
        });
        owner.setDaemon(true);
        owner.start();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socks.accept();
                    new Thread(() -> connect(client, relay)).start();
                } catch (Exception closed) { return; }
            }
        });
        accept.start();
        System.out.println("[notice] Opened Socks listener connection (ready) on 127.0.0.1:" + socks.getLocalPort());
        for (int percent : new int[] {0, 10, 50, 75, 90, 100}) {
            System.out.println("[notice] Bootstrapped " + percent + "% (" + (percent == 100 ? "done" : "loading") + ")");
            System.out.flush();
            Thread.sleep(150);
        }
    }

    static String first(Map<String, List<String>> options, String name) {
        return options.getOrDefault(name, List.of("")).get(0);
    }

    /** One SOCKS5 CONNECT without authentication, carried through the exit relay. */
    static void connect(Socket client, InetSocketAddress relay) {
        try (client; Socket exit = new Socket()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            byte[] request = new byte[4];
            in.readFully(request);
            byte[] address = new byte[request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(address);
            int port = in.readUnsignedShort();
            String host = request[3] == 3 ? new String(address, StandardCharsets.US_ASCII) : InetAddress.getByAddress(address).getHostAddress();
            if (request[1] != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            exit.connect(relay);
            exit.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            boolean opened = Internet.head(exit.getInputStream()).startsWith("HTTP/1.1 200");
            out.write(new byte[] {5, (byte) (opened ? 0 : 5), 0, 1, 0, 0, 0, 0, 0, 0});
            if (opened) Internet.pipe(exit, client);
        } catch (Exception ignored) {
        }
    }
}
