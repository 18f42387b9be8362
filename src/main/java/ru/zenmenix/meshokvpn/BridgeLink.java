/*
 * Relays local TCP connections to one upstream address. It listens on a loopback port that the
 * system picks, and the connection to the upstream goes through a socket kept out of the VPN and
 * bound to the given underlay network. One accept thread admits clients while the shared socket
 * set holds fewer than 16 entries. Each client gets a thread that connects upstream and then
 * copies bytes in both directions on two threads. The set and the volatile flag let close shut the
 * listener and every live socket from any thread. Each attempt is logged as a child row of the
 * given trace.
 */
package ru.zenmenix.meshokvpn;

import android.net.Network;
import android.net.VpnService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BridgeLink implements Closeable {
    private final ServerSocket listener;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    BridgeLink(VpnService service, Network underlay, InetSocketAddress upstream, long trace)
        throws IOException {
        // Port 0 lets the system pick a free port, which callers read through port(); backlog 8.
        listener = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!closed) {
                try {
                    Socket client = listener.accept();
                    // Upstream sockets join the set too, so both kinds count toward this limit of
                    // 16.
                    if (sockets.size() >= 16) {
                        client.close();
                    } else {
                        sockets.add(client);
                        daemon(() -> forward(service, underlay, upstream, client, trace));
                    }
                } catch (IOException ignored) {
                    // Accept throws once close has shut the listener, which ends this loop.
                    break;
                }
            }
        });
    }

    int port() {
        return listener.getLocalPort();
    }

    private void forward(
        VpnService service, Network underlay, InetSocketAddress upstream, Socket client, long trace) {
        // Returns 0 when the parent row is no longer active; every later update on id 0 does
        // nothing.
        long attempt = ConnectionTrace.openDuring(
            trace, ConnectionTrace.address(upstream.getHostString(), upstream.getPort()),
            "Вход Tor · ждём TCP");
        try (client; Socket remote = new Socket()) {
            sockets.add(remote);
            try {
                // The remote socket is already in the set here, so a racing close either closes it
                // or is seen by this check.
                if (closed) {
                    return;
                }
                // Protecting the socket keeps its traffic outside the VPN's own tunnel.
                if (!service.protect(remote)) {
                    throw new IOException("socket protection");
                }
                underlay.bindSocket(remote);
                remote.connect(upstream, 4_000);
                ConnectionTrace.update(
                    attempt, ConnectionTrace.State.OK, "Вход Tor · TCP установлен");
                daemon(() -> copy(client, remote));
                // When this direction ends, the enclosing try closes both sockets, which also
                // stops the other copy thread.
                copy(remote, client);
            } finally {
                sockets.remove(remote);
            }
        } catch (IOException exception) {
            if (!closed) {
                ConnectionTrace.update(
                    attempt, ConnectionTrace.State.FAILED,
                    "Вход Tor · " + Diagnostics.failure(exception));
            }
        } finally {
            // This only changes a row that is still active, so an OK or FAILED result stays as it
            // is.
            ConnectionTrace.update(
                attempt, ConnectionTrace.State.SKIPPED, "Остановлено");
            sockets.remove(client);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[16_384];
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Half-closes the destination so the peer sees end of stream while the opposite
            // direction may keep running.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    static void daemon(Runnable work) {
        Thread thread = new Thread(work, "hive-tor-io");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        // Set first so the accept loop and the forward threads see the shutdown and skip failure
        // logging.
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
