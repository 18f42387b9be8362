/*
 * Animates a fill level between off (0), busy (0.075) and on (1), plus a pulse on arrival and a
 * recoil on turning off, all from timestamps the caller supplies. The first update only sets the
 * state and does not animate. When lively is false the duration is 0 and every change is instant.
 */
package ru.zenmenix.meshokvpn;

final class ConnectionMotion {
    private boolean initialized;
    private boolean on;
    private boolean busy;
    private float from;
    private float target;
    private long changed;
    private long duration;

    boolean update(boolean nextOn, boolean nextBusy, long now, boolean lively) {
        if (!initialized) {
            initialized = true;
            on = nextOn;
            busy = nextBusy;
            target = nextOn ? 1 : (nextBusy ? 0.075f : 0);
            from = target;
            changed = now;
            duration = 0;
            return false;
        }
        if (nextOn == on && nextBusy == busy) {
            return false;
        }
        // Reports a transition from off to on.
        boolean arriving = !on && nextOn;
        // Starting from the current fill lets an interrupted animation continue with no jump.
        from = fill(now);
        on = nextOn;
        busy = nextBusy;
        target = nextOn ? 1 : (nextBusy ? 0.075f : 0);
        changed = now;
        duration = lively ? (nextOn ? 1050 : (nextBusy ? 420 : 760)) : 0;
        return arriving;
    }

    float fill(long now) {
        float progress = duration == 0
            ? 1
            : Math.max(0, Math.min(1, (now - changed) / (float) duration));
        // Smoothstep easing: progress 0.25 gives 0.15625 and 0.5 gives 0.5.
        float eased = progress * progress * (3 - 2 * progress);
        return from + (target - from) * eased;
    }

    float arrival(long now) {
        // A sine bump over 1400 ms that peaks at 1 after 700 ms.
        float progress = (now - changed) / 1_400f;
        return on && duration != 0 && progress >= 0 && progress <= 1
            ? (float) Math.sin(progress * Math.PI) : 0;
    }

    float recoil(long now) {
        if (on || busy || duration == 0) {
            return 0;
        }
        float progress = (now - changed) / 760f;
        return progress >= 0 && progress <= 1
            ? (float) Math.sin(progress * Math.PI) : 0;
    }

    boolean moving(long now) {
        // While on it counts 1400 ms, so the arrival pulse can outlast the 1050 ms fill.
        return duration != 0 && now - changed < (on ? 1_400 : duration);
    }

    void settle(long now) {
        from = target;
        changed = now;
        duration = 0;
    }
}
