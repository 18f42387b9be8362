/*
 * Measures TCP connect times to catalogue servers over a chosen Network. endpoint pulls host and
 * port from a node's JSON, order interleaves endpoints across node_id groups, and measure dials
 * them concurrently within a time budget. directTargets selects endpoints without a route, and
 * rank turns a node's recorded latency into a sort class.
 */
package ru.zenmenix.meshokvpn;

import android.net.Network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ServerLatency {
    /**
     * Failures are reported as 5000 ms, and rank treats that value as its own worst class.
     */
    static final int FAILED = 5000;

    static Endpoint endpoint(JSONObject node) {
        int port = node.optInt("port");
        String host = node.optString("host");
        // Null is returned for a missing host, a port outside 1..65535 or protocol "amneziawg", so
        // callers skip those nodes.
        return host.isEmpty() || port <= 0 || port > 65535
                || "amneziawg".equals(node.optString("protocol"))
                ? null : new Endpoint(host, port);
    }
    /**
     * Socket and DNS both go through the given Network. Timing covers only connect, capped at 1200
     * ms, and the max(1, …) keeps a success from reading as 0.
     */
    static int connect(Network network, String host, int port) {
        try (Socket socket = network.getSocketFactory().createSocket()) {
            InetAddress address = network.getByName(host);
            long started = System.nanoTime();
            socket.connect(new InetSocketAddress(address, port), 1_200);
            return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        } catch (Exception ignored) { return FAILED; }
    }
    /**
     * Round-robin across nodes: node 1 {a,b,c} and node 2 {d} give a, d, b, c. Nodes without
     * node_id share group 0, and a repeated endpoint keeps its first position.
     */
    static List<Endpoint> order(List<JSONObject> catalogue) {
        Map<Integer, Set<Endpoint>> nodes = new LinkedHashMap<>();
        for (JSONObject node : catalogue) {
            Endpoint endpoint = endpoint(node);
            if (endpoint != null) {
                nodes.computeIfAbsent(node.optInt("node_id"),
                        ignored -> new LinkedHashSet<>()).add(endpoint);
            }
        }
        List<Iterator<Endpoint>> rows = new ArrayList<>();
        for (Set<Endpoint> row : nodes.values()) rows.add(row.iterator());
        Set<Endpoint> ordered = new LinkedHashSet<>();
        while (!rows.isEmpty()) {
            rows.removeIf(row -> {
                ordered.add(row.next());
                return !row.hasNext();
            });
        }
        return new ArrayList<>(ordered);
    }

    static Map<Endpoint, Integer> measure(List<Endpoint> endpoints, Dial dial, Set<Endpoint> fast, Observer observer)
            throws InterruptedException {
        Map<Endpoint, Integer> results = new HashMap<>();
        if (endpoints.isEmpty()) return results;
        // At most 12 threads, and none when the list is empty because that returns first.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(12, endpoints.size()));
        CompletionService<Result> completion = new ExecutorCompletionService<>(pool);
        long started = System.nanoTime();
        // The budget is 4.8 s, or 1.7 s when a fast set is given; the first successful fast
        // endpoint shortens the deadline to 150 ms from that moment.
        long budget = TimeUnit.MILLISECONDS.toNanos(fast == null ? 4_800 : 1_700);
        long deadline = started + budget;
        try {
            for (Endpoint endpoint : endpoints) {
                completion.submit(() -> new Result(endpoint, dial.measure(endpoint.host(), endpoint.port())));
            }
            for (int index = 0; index < endpoints.size(); index++) {
                Future<Result> next = completion.poll(Math.max(0,
                        deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                // A null poll means the deadline passed; endpoints not yet finished are absent
                // from results, and shutdownNow interrupts their tasks.
                if (next == null) break;
                Result value;
                try { value = next.get(); }
                catch (ExecutionException ignored) { continue; }
                results.put(value.endpoint(), value.ms());
                // Runs on the calling thread, in completion order, not list order.
                observer.receive(value);
                if (fast != null && fast.contains(value.endpoint())
                        && value.ms() < FAILED) {
                    deadline = Math.min(deadline, System.nanoTime()
                            + TimeUnit.MILLISECONDS.toNanos(150));
                }
            }
        } finally { pool.shutdownNow(); }
        return results;
    }
    static Set<Endpoint> directTargets(List<JSONObject> catalogue, int activeNode) {
        Set<Endpoint> endpoints = new LinkedHashSet<>();
        for (JSONObject node : catalogue) {
            // activeNode 0 means every node; nodes with a non-empty route are skipped.
            if ((activeNode != 0 && node.optInt("node_id") != activeNode)
                    || !node.optString("route").isEmpty()) continue;
            Endpoint endpoint = endpoint(node);
            if (endpoint != null) endpoints.add(endpoint);
        }
        return endpoints;
    }
    /**
     * 0 for a measured direct node, 1 for a measured routed node, 2 when no _latency_ms is
     * recorded, 3 when measurement failed.
     */
    static int rank(JSONObject node) {
        int latency = node.optInt("_latency_ms", -1);
        if (latency == FAILED) return 3;
        if (latency < 0) return 2;
        return node.optString("route").isEmpty() ? 0 : 1;
    }

    interface Dial { int measure(String host, int port); }
    interface Observer { void receive(Result result); }
    record Endpoint(String host, int port) {}
    record Result(Endpoint endpoint, int ms) {}
}
