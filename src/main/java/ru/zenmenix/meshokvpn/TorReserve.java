package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.net.Network;
import android.net.VpnService;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TorReserve implements AutoCloseable {
    /**
     * Shared by all instances; it holds the stage label of whichever instance wrote last.
     */
    static volatile String lastStage = "";
    private static final Pattern LISTENER = Pattern.compile("Opened Socks listener.*127[.]0[.]0[.]1:([0-9]+)");
    private final List<BridgeLink> links = new ArrayList<>();
    private Process tor;
    private volatile int port;
    private volatile boolean ready;
    private volatile long lastProgress;
    /**
     * Set before start so that forwarders and bootstrap updates report to the matching trace
     * entry.
     */
    long traceId;

    JSONObject start(VpnService service, Network upstream, int pilot) throws Exception {
        var dir = service.getDir("tor-pilot", Context.MODE_PRIVATE);
        var library = service.getApplicationInfo().nativeLibraryDir;
        var command = new ArrayList<>(List.of(
            library + "/libTor.so", "--ignore-missing-torrc", "-f", "/dev/null",
            "--ClientOnly", "1", "--DataDirectory", dir.getPath(), "--SocksPort", "auto",
            "--UseBridges", "1", "--ClientTransportPlugin", "obfs4 exec " + library + "/libhivept.so",
            "--Log", "notice stdout", "--__OwningControllerProcess", Integer.toString(android.os.Process.myPid())));
        // Attempt numbers of zero or less, or multiples of 9, use the bundled obfs4 bridges. Other
        // numbers pick a guard slice with every ninth number skipped: pilot 1 to 8 select groups 0
        // to 7, and pilot 10 selects group 8.
        if (pilot <= 0 || pilot % 9 == 0) {
            try (var input = service.getAssets().open("tor/bridges.json")) {
                var array = new JSONArray(new String(BoundedInput.read(input, 65536), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    // Each entry reads "obfs4 <address> <rest>"; only the address is rewritten to
                    // the local forwarder, and the rest passes through unchanged.
                    var parts = array.getString(i).split(" ", 3);
                    if (parts.length != 3 || !parts[0].equals("obfs4")) continue;
                    command.add("--Bridge");
                    command.add("obfs4 " + forward(service, upstream, parts[1]) + " " + parts[2]);
                }
            }
        } else {
            // refresh only schedules a background fetch, so this attempt still uses the directory
            // already stored or bundled.
            TorGuards.refresh(service);
            for (var guard : TorGuards.group(service, pilot - pilot / 9 - 1)) {
                command.add("--Bridge");
                // Guard bridge lines carry no transport name, so Tor reaches them directly through
                // the forwarder and checks them by fingerprint.
                command.add(forward(service, upstream, guard.address()) + " " + guard.fingerprint());
            }
        }
        // Progress time starts at launch, so the stall check in awaitReady measures from here.
        lastProgress = SystemClock.elapsedRealtime(); lastStage = "Tor · запуск";
        // Error output is merged into stdout, so the reader thread sees every log line and drains
        // the single pipe.
        var process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        tor = process;
        BridgeLink.daemon(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    var match = LISTENER.matcher(line);
                    // port is volatile because the start loop below polls it from another thread.
                    if (match.find()) port = Integer.parseInt(match.group(1));
                    match = Pattern.compile("Bootstrapped ([0-9]{1,3})%").matcher(line);
                    if (match.find()) { lastProgress = SystemClock.elapsedRealtime(); lastStage = "Tor · " + match.group(1) + "%";
                        ConnectionTrace.update(traceId, ConnectionTrace.State.ACTIVE, lastStage); }
                    // ready is set once and never reset; awaitReady polls it.
                    if (line.contains("Bootstrapped 100%")) ready = true;
                }
            } catch (IOException ignore) {}
        });
        // start waits at most 6.5 seconds for the SOCKS listener and fails early if Tor exits.
        var deadline = SystemClock.elapsedRealtime() + 5500 + 1000;
        while (port == 0) {
            if (!alive(process) || SystemClock.elapsedRealtime() >= deadline) throw new IOException("Tor bootstrap");
            Thread.sleep(120);
        }
        // The tag "proxy" is the outbound name that the rules built in VpnSettings.box route to.
        return new JSONObject().put("type", "socks").put("tag", "proxy").put("server", "127.0.0.1")
            .put("server_port", port).put("version", "5").put("network", "tcp");
    }

    private String forward(VpnService service, Network upstream, String address) throws IOException {
        // Splitting at the last colon handles bracketed IPv6: "[2001:db8::1]:443" gives host
        // "2001:db8::1" and port 443.
        int colon = address.lastIndexOf(':');
        var host = address.substring(0, colon).replace("[", "").replace("]", "");
        var link = new BridgeLink(service, upstream, new InetSocketAddress(
            InetAddress.getByName(host), Integer.parseInt(address.substring(colon + 1))), traceId);
        // Each forwarder is kept so that close can release it.
        links.add(link);
        return "127.0.0.1:" + link.port();
    }

    void awaitReady() throws Exception {
        // Bootstrap fails after 65 seconds overall, after 45 seconds without a new percentage, or
        // as soon as Tor exits.
        var deadline = SystemClock.elapsedRealtime() + 65_000;
        while (!ready) {
            if (!alive(tor) || SystemClock.elapsedRealtime() >= deadline ||
                SystemClock.elapsedRealtime() - lastProgress > 45_000) throw new IOException("Tor bootstrap");
            Thread.sleep(120);
        }
    }

    private static boolean alive(Process process) {
        // exitValue throws while the process is still running, so a returned value means it has
        // exited.
        try { process.exitValue(); return false; } catch (IllegalThreadStateException ignore) { return true; }
    }
    @Override public void close() {
        // If start threw before launching, tor is null and only the forwarders are closed.
        if (tor != null) tor.destroy();
        for (var link : links) link.close();
        links.clear();
    }
}
