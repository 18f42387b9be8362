/*
 * Host stand-in for the internet the app reaches, which this machine can't: one HTTPS server on
 * this machine answers for every host name the app asks (the subscription service, the address,
 * trace and no-content probes), with a certificate made here for those names that only this run
 * trusts. The JVM's own proxy setting points the device's network at a relay on 127.0.0.1, so
 * the app's URLs stay as written and no fixed address is ever dialled. Each node of the data file
 * stubs/host/internet.json is a relay on its own loopback address, which the tunnel's connections
 * leave through, so the address probe sees the node's address. The update host serves the data
 * file's release from its package file (stubs/host/HiveVPN-LTE-0.8.28.apk, a few bytes of text).
 * The Tor stand-in's circuits leave through a relay on the data file's tor_exit address, so the Tor
 * check answers IsTor for them alone; the relay directory lists the data file's number of guards.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Internet {
    static final String NAMES = "dns:vpn.service.example,dns:api.ipify.org,dns:www.gstatic.com,dns:cp.cloudflare.com,"
        + "dns:check.torproject.org,dns:onionoo.torproject.org,dns:updates.example,ip:1.1.1.1";
    /** The data file, as read at start; a test may change what it serves. */
    public static JSONObject data;
    static int port;
    /** The port of the relay that the Tor stand-in's circuits leave through, on tor_exit. */
    public static int torExit;
    /** The bodies posted to the subscription service, by path end ("quality"). */
    public static final List<String> quality = new CopyOnWriteArrayList<>();
    /** When each diagnostics report was received; the data file's reports_per_hour bounds them. */
    public static final List<Long> reported = new CopyOnWriteArrayList<>();
    static final java.util.concurrent.atomic.AtomicInteger receipts = new java.util.concurrent.atomic.AtomicInteger();
    static final Map<Integer, ServerSocket> nodes = new ConcurrentHashMap<>();
    static final Map<Integer, Integer> nodePorts = new ConcurrentHashMap<>();
    /** Each node's amneziawg keys, made when it comes up: the client's private key and the node's public key. */
    public static final Map<Integer, byte[][]> keys = new ConcurrentHashMap<>();
    /** The tunnels open through each relay, by the relay's address. */
    static final Map<InetAddress, java.util.Set<Socket>> open = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (data != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/internet.json")), StandardCharsets.UTF_8));
        File store = File.createTempFile("internet", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "internet",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=stand-in internet", "-ext", "SAN=" + NAMES,
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext serverSide = SSLContext.getInstance("TLS");
        serverSide.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("internet", keys.getCertificate("internet"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientSide = SSLContext.getInstance("TLS");
        clientSide.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(clientSide);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSide));
        server.createContext("/", Internet::answer);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(Internet::daemon));
        server.start();
        port = server.getAddress().getPort();
        ServerSocket device = relay(InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(device.getLocalPort()));
        JSONArray list = data.getJSONArray("nodes");
        for (int i = 0; i < list.length(); i++) up(list.getJSONObject(i).getInt("node_id"));
        torExit = relay(InetAddress.getByName(data.getString("tor_exit"))).getLocalPort();
    }

    /** Starts the relay of a node of the data file, on its own address. */
    public static synchronized void up(int node) throws Exception {
        ServerSocket relay = relay(InetAddress.getByName(node(node).getString("host")));
        nodes.put(node, relay);
        nodePorts.put(node, relay.getLocalPort());
        keys.computeIfAbsent(node, id -> {
            byte[][] pair = new byte[2][32];
            for (byte[] key : pair) new java.security.SecureRandom().nextBytes(key);
            return pair;
        });
    }

    /** Takes a node down: its open tunnels break and its port refuses connections from now on. */
    public static void down(int node) throws Exception {
        ServerSocket relay = nodes.remove(node);
        if (relay != null) relay.close();
        for (Socket tunnel : open.getOrDefault(InetAddress.getByName(node(node).getString("host")), java.util.Set.of())) tunnel.close();
    }

    static String base64(byte[] key) {
        return java.util.Base64.getEncoder().encodeToString(key);
    }

    static JSONObject node(int id) throws Exception {
        JSONArray list = data.getJSONArray("nodes");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("node_id") == id) return list.getJSONObject(i);
        throw new IllegalArgumentException("node " + id);
    }

    static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in internet");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * An HTTP CONNECT relay listening on the given address; each tunnel it opens leaves from that
     * address to the stand-in's HTTPS server, whatever host on port 443 was asked.
     */
    static ServerSocket relay(InetAddress address) throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, address);
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    daemon(() -> tunnel(client, address)).start();
                } catch (Exception closed) { return; }
            }
        }).start();
        return listener;
    }

    static void tunnel(Socket client, InetAddress from) {
        open.computeIfAbsent(from, address -> ConcurrentHashMap.newKeySet()).add(client);
        try (client) {
            InputStream in = client.getInputStream();
            String head = head(in);
            String[] request = head.split(" ");
            if (!request[0].equals("CONNECT") || !request[1].endsWith(":443")) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            Socket server = new Socket();
            server.bind(new InetSocketAddress(from, 0));
            server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            pipe(server, client);
        } catch (Exception ignored) {
        } finally {
            open.get(from).remove(client);
        }
    }

    /** Copies both ways until either side closes. */
    static void pipe(Socket server, Socket client) throws Exception {
        try (server) {
            Thread back = daemon(() -> {
                try { server.getInputStream().transferTo(client.getOutputStream()); } catch (Exception ignored) {}
                try { client.shutdownOutput(); } catch (Exception ignored) {}
            });
            back.start();
            try { client.getInputStream().transferTo(server.getOutputStream()); } catch (Exception ignored) {}
            try { server.shutdownOutput(); } catch (Exception ignored) {}
            back.join();
        }
    }

    /** Reads a request head up to its blank line, byte by byte so no body byte is taken. */
    static String head(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
            if (out.size() >= 4 && out.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (host) {
                case "api.ipify.org" -> send(exchange, 200, caller);
                case "1.1.1.1" -> send(exchange, path.equals("/cdn-cgi/trace") ? 200 : 404,
                    "fl=stand-in\nh=1.1.1.1\nip=" + caller + "\nts=" + System.currentTimeMillis() / 1000 + "\nhttp=http/1.1\n");
                case "www.gstatic.com", "cp.cloudflare.com" -> send(exchange, path.equals("/generate_204") ? 204 : 404, "");
                case "vpn.service.example" -> subscription(exchange, path, query, new String(body, StandardCharsets.UTF_8));
                case "updates.example" -> updates(exchange, path);
                case "check.torproject.org" -> send(exchange, path.equals("/api/ip") ? 200 : 404,
                    new JSONObject().put("IsTor", caller.equals(data.getString("tor_exit"))).put("IP", caller).toString());
                case "onionoo.torproject.org" -> send(exchange, path.equals("/details") ? 200 : 404, guards());
                default -> send(exchange, 404, "");
            }
        } catch (Exception failure) {
            send(exchange, 500, String.valueOf(failure));
        }
    }

    /**
     * GET /sub/<token> or /app-sub/<token> with format=mesh answers the catalog of the token's
     * subscription, built from the data file's nodes, a profile for each of their protocols, and
     * their relays' ports (amneziawg as its config text, vless-xhttp with its xray outbound); an unknown token
     * answers 404. POST .../quality keeps the readings it is sent.
     */
    static void subscription(HttpExchange exchange, String path, String query, String body) throws Exception {
        String[] parts = path.split("/");
        JSONObject subscription = parts.length >= 3 ? data.getJSONObject("subscriptions").optJSONObject(parts[2]) : null;
        if (subscription == null || !parts[1].matches("sub|app-sub")) { send(exchange, 404, "{\"error\":\"unknown subscription\"}"); return; }
        if (parts.length == 4 && parts[3].equals("quality") && exchange.getRequestMethod().equals("POST")) {
            new JSONObject(body).getJSONArray("readings");
            quality.add(body);
            send(exchange, 200, "{\"ok\":true}");
            return;
        }
        if (parts.length == 4 && parts[3].equals("report") && exchange.getRequestMethod().equals("POST")) {
            report(exchange, subscription, body);
            return;
        }
        if (parts.length != 3 || query == null || !query.contains("format=mesh")) { send(exchange, 400, ""); return; }
        JSONArray profiles = new JSONArray();
        JSONArray list = data.getJSONArray("nodes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject node = list.getJSONObject(i);
            int relayPort = nodePorts.get(node.getInt("node_id"));
            String host = node.getString("host");
            JSONArray protocols = node.getJSONArray("protocols");
            byte[][] pair = keys.get(node.getInt("node_id"));
            for (int p = 0; p < protocols.length(); p++) {
                String protocol = protocols.getString(p);
                JSONObject profile = new JSONObject().put("node_id", node.getInt("node_id")).put("name", node.getString("name"))
                    .put("host", host).put("port", relayPort).put("protocol", protocol);
                if (protocol.equals("amneziawg")) profile.put("config", "[Interface]\nPrivateKey = " + base64(pair[0])
                    + "\nAddress = 10.66.0." + (1 + node.getInt("node_id")) + "/32\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = "
                    + base64(pair[1]) + "\nEndpoint = " + host + ":" + relayPort + "\nAllowedIPs = 0.0.0.0/0, ::/0\n");
                else profile.put("outbound", new JSONObject().put("type", protocol.equals("shadowsocks") ? "shadowsocks" : "vless")
                    .put("tag", "proxy").put("server", host).put("server_port", relayPort));
                if (protocol.equals("vless-xhttp")) profile.put("xray_outbound", new JSONObject().put("protocol", "vless")
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", host).put("port", relayPort))))
                    .put("streamSettings", new JSONObject().put("network", "xhttp")));
                profiles.put(profile);
            }
        }
        send(exchange, 200, new JSONObject().put("version", 2)
            .put("expires", System.currentTimeMillis() / 1000 + subscription.getLong("days") * 86_400)
            .put("profiles", profiles).toString());
    }

    /**
     * A report must carry its request id, versions, network, node and events; each one received
     * gets a new receipt id, and past reports_per_hour in the last hour it answers 429.
     */
    static void report(HttpExchange exchange, JSONObject subscription, String body) throws Exception {
        JSONObject report = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        JSONArray events = report.optJSONArray("events");
        if (report.optString("request_id").isEmpty() || report.optString("app_version").isEmpty()
            || report.optInt("android_version") <= 0 || report.optString("network").isEmpty()
            || report.optInt("selected_node", -1) < 0 || events == null || events.length() == 0) {
            send(exchange, 400, "{\"error\":\"incomplete report\"}");
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (reported) {
            if (reported.stream().filter(at -> now - at < 3_600_000).count() >= subscription.getInt("reports_per_hour")) {
                send(exchange, 429, "{\"error\":\"too many reports\"}");
                return;
            }
            reported.add(now);
        }
        send(exchange, 200, new JSONObject().put("received", true).put("id", receipts.incrementAndGet()).toString());
    }

    /**
     * The update feed describes the data file's release with the size and SHA-256 of its package
     * file as it is when asked; the package itself is served at the address the feed gives.
     */
    static void updates(HttpExchange exchange, String path) throws Exception {
        JSONObject release = data.getJSONObject("release");
        byte[] apk = Files.readAllBytes(Paths.get(release.getString("file")));
        String version = release.getString("version");
        if (path.equals("/downloads/android-lte-latest.json")) {
            send(exchange, 200, new JSONObject().put("version_code", release.getInt("version_code")).put("version", version)
                .put("url", "https://updates.example/downloads/HiveVPN-LTE-" + version + ".apk").put("bytes", apk.length)
                .put("sha256", java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(apk))).toString());
        } else if (path.equals("/downloads/HiveVPN-LTE-" + version + ".apk")) {
            send(exchange, 200, apk);
        } else {
            send(exchange, 404, "");
        }
    }

    /**
     * The relay directory: the data file's number of running guards, each with its own
     * fingerprint, autonomous system and /16 network.
     */
    static String guards() throws Exception {
        JSONArray relays = new JSONArray();
        for (int i = 0; i < data.getInt("guards"); i++) {
            byte[] fingerprint = java.security.MessageDigest.getInstance("SHA-1").digest(("guard " + i).getBytes(StandardCharsets.UTF_8));
            relays.put(new JSONObject().put("fingerprint", java.util.HexFormat.of().withUpperCase().formatHex(fingerprint))
                .put("or_addresses", new JSONArray().put("100." + (64 + i) + ".0.1:9001")).put("as", "AS" + (64512 + i))
                .put("flags", new JSONArray().put("Fast").put("Guard").put("Running").put("Stable").put("Valid")));
        }
        return new JSONObject().put("version", "stand-in").put("relays", relays).toString();
    }

    static void send(HttpExchange exchange, int status, String text) throws java.io.IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws java.io.IOException {
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { if (status != 204) out.write(bytes); }
    }
}
