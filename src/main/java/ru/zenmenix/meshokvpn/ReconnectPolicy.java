/*
 * Decides when the node catalog should be fetched again and which nodes may be retried. fetching
 * records the fetch time and clears success; catalog then marks success and drops the retry
 * history of nodes whose identity changed. failed puts a node on a 30-second cooldown, and
 * connectionLost also forces the next refresh. eligible, nodePriority and lastAttempt answer
 * queries from that state.
 */
package ru.zenmenix.meshokvpn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/** Pure retry state. A node is eligible only after its own cooldown expires. */
final class ReconnectPolicy {
    /**
     * -1 means no fetch yet, so refreshDue returns true on the first call.
     */
    private long lastFetch = -1L;
    private boolean forceRefresh = false;
    private boolean fetchSucceeded = false;
    private int failedNode = -1;
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, Long> cooldown = new HashMap<>();
    private final Map<String, Long> attempted = new HashMap<>();

    /** Remote discovery is spaced out; a lost connection bypasses the wait. */
    boolean refreshDue(long now, boolean hasCatalog) {
        // The wait is 15 s with no catalog, 60 s when the last fetch did not succeed, and 5
        // minutes otherwise. For example, a successful fetch at 100000 and now = 150000 gives
        // 50000 < 300000, so no refresh is due.
        long interval = !hasCatalog ? 15_000 : !fetchSucceeded ? 60_000 : 300_000;
        return forceRefresh || lastFetch < 0 || now - lastFetch >= interval;
    }
    void fetching(long now) {
        lastFetch = now; forceRefresh = false; fetchSucceeded = false;
    }
    /** A new node identity supersedes only the earlier attempt for that node. */
    void catalog(Map<String, String> valid) {
        // An id whose identity string changed or is missing from valid loses its cooldown and last
        // attempt. Unchanged ids keep both, and ids new to this catalog have nothing to clear.
        for (String id : new HashSet<>(identities.keySet()))
            if (!Objects.equals(identities.get(id), valid.get(id))) {
                cooldown.remove(id); attempted.remove(id);
            }
        identities.clear(); identities.putAll(valid);
        fetchSucceeded = true;
    }
    void failed(String id, int previousNode, long now) {
        // With now = 10000, the node becomes eligible again at 40000.
        cooldown.put(id, now + 30_000); attempted.put(id, now); failedNode = previousNode;
    }
    /** Records the failure like {@link #failed} and forces the next catalog refresh. */
    void connectionLost(String id, int previousNode, long now) {
        failed(id, previousNode, now); forceRefresh = true;
    }
    boolean eligible(String id, long now) {
        // A node that never failed defaults to 0, so it is eligible for any non-negative now.
        return cooldown.getOrDefault(id, 0L) <= now;
    }
    /**
     * Only the node index recorded by the last failure gets 1; every other index gets 0.
     */
    int nodePriority(int index) { return index == failedNode ? 1 : 0; }
    /**
     * Returns -1 when no attempt is recorded or catalog cleared it.
     */
    long lastAttempt(String id) { return attempted.getOrDefault(id, -1L); }
}
