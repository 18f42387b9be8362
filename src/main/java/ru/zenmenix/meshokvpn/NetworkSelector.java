/*
 * Picks one network from a list of rated candidates, ignoring any without internet or marked as
 * VPN.
 */
package ru.zenmenix.meshokvpn;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

final class NetworkSelector {
    record Candidate<T>(T network, boolean internet, boolean vpn, boolean validated, int transport) {
        boolean usable() { return internet && !vpn; }
        int score() { return (validated ? 100 : 0) + transport; }
    }

    /**
     * The default network is taken if usable, then the bypass network if usable and validated,
     * then the usable candidate with the highest score. Validation adds 100, so a validated Wi-Fi
     * (102) beats an unvalidated ethernet (3). On equal scores the earlier candidate is kept
     * because the comparison is strict.
     */
    static <T> T choose(T defaultNetwork, T vpnBypass, List<Candidate<T>> candidates)
        throws Unavailable {
        for (Candidate<T> candidate : candidates)
            if (candidate.usable() && Objects.equals(candidate.network(), defaultNetwork))
                return candidate.network();
        for (Candidate<T> candidate : candidates)
            if (candidate.usable() && candidate.validated() &&
                Objects.equals(candidate.network(), vpnBypass)) return candidate.network();
        Candidate<T> fallback = null;
        for (Candidate<T> candidate : candidates)
            if (candidate.usable() && (fallback == null || candidate.score() > fallback.score()))
                fallback = candidate;
        if (fallback == null) throw new Unavailable();
        return fallback.network();
    }

    static final class Unavailable extends IOException {}
}
