/*
 * Performs HTTPS GET and JSON POST requests over an explicitly chosen non-VPN network with
 * internet access. network() rates every known network and hands the list to NetworkSelector, and
 * read and post open their connection on that network. When the first POST attempt fails without a
 * server reply, post tries one other validated network. networkKind reports the transport of the
 * same chosen network.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MeshCatalog {
    final Context context;

    MeshCatalog(Context context) { this.context = context; }

    Network network() throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        List<NetworkSelector.Candidate<Network>> candidates = new ArrayList<>();
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities == null) continue;
            // A network counts as VPN unless it has NOT_VPN and also lacks the VPN transport, so
            // either signal alone marks it.
            boolean vpn = !(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            // Transport rank used in NetworkSelector scoring: ethernet 3, Wi-Fi 2, anything else
            // 1.
            int transport = 1;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = 3;
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = 2;
            candidates.add(new NetworkSelector.Candidate<>(candidate,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), vpn,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED), transport));
        }
        // The active network is preferred when usable, and no bypass network is passed here.
        // Unavailable is thrown when no network has internet without VPN.
        return NetworkSelector.choose(manager.getActiveNetwork(), null, candidates);
    }

    String read(String address) throws Exception { return request(network(), address, null); }

    String post(String address, String body) throws Exception {
        Network network = network();
        // HttpFailure is an IOException, so it is caught first and rethrown: a server that
        // answered with a status is not asked again over another network.
        try { return request(network, address, body); }
        catch (InternetProbe.HttpFailure reachedServer) { throw reachedServer; }
        catch (IOException unused) {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            // Takes the first other network in the system's order that is validated, has internet
            // and is not a VPN. Only one retry is made, and the original error is rethrown when
            // none qualifies.
            for (Network candidate : manager.getAllNetworks()) {
                if (network.equals(candidate)) continue;
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                if (capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    return request(candidate, address, body);
            }
            throw unused;
        }
    }

    private String request(Network network, String address, String body) throws Exception {
        URL url = new URL(address);
        // Any non-https address fails before a connection is opened.
        if (!url.getProtocol().equals("https")) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(url);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply becomes an HttpFailure below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body with a known Content-Length instead of
                // buffering or chunking it.
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new InternetProbe.HttpFailure(status);
            try (InputStream input = connection.getInputStream()) {
                // GET replies are read with a 2,000,000-byte limit and POST replies with 8192.
                return new String(BoundedInput.read(input, body == null ? 2_000_000 : 8192),
                    StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs on every path, including failures during the write or the status
            // read.
            connection.disconnect();
        }
    }

    String networkKind() {
        try {
            NetworkCapabilities capabilities =
                context.getSystemService(ConnectivityManager.class).getNetworkCapabilities(network());
            if (capabilities == null) return "unknown";
            // For networks with several transports, Wi-Fi is reported before cellular and cellular
            // before ethernet.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Exception ignored) {
            return "unknown";
        }
    }
}
