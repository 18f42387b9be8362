/*
 * Chooses a VPN network on which to run probes.
 */
package ru.zenmenix.meshokvpn;

import java.io.IOException;
import java.util.List;

final class ProbeNetwork {
    record Candidate<T>(T network, boolean vpn, int owner) {}

    static final class Unavailable extends IOException {}

    /**
     * Only VPN candidates are considered, and when the owner is known, only those owned by
     * ownerUid. The preferred network wins outright. Otherwise the last qualifying candidate is
     * used, but only when the owner is known, so with an unknown owner anything but the preferred
     * network ends in Unavailable.
     */
    static <T> T choose(
        T preferred, List<Candidate<T>> candidates, int ownerUid, boolean ownerKnown
    ) throws Unavailable {
        T fallback = null;
        for (Candidate<T> candidate : candidates) {
            if (!candidate.vpn() || ownerKnown && candidate.owner() != ownerUid) continue;
            if (candidate.network().equals(preferred)) return candidate.network();
            if (ownerKnown) fallback = candidate.network();
        }
        if (fallback != null) return fallback;
        throw new Unavailable();
    }
}
