/*
 * Turns the stored subscription state into a badge text, a tone name, a rounded-up day count and
 * an expired flag; color() then maps the tone to a theme color.
 */
package ru.zenmenix.meshokvpn;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

final class SubscriptionTerm {
    final String badge;
    final String tone;
    final long days;
    final boolean expired;

    private SubscriptionTerm(String badge, String tone, long days, boolean expired) {
        this.badge = badge;
        this.tone = tone;
        this.days = days;
        this.expired = expired;
    }

    /**
     * Checks run in order: nothing stored, unlimited, unknown expiry, already expired, then time
     * remaining. expires is in epoch seconds.
     */
    static SubscriptionTerm of(boolean stored, Long expires, boolean unlimited, Instant now) {
        if (!stored) {
            return new SubscriptionTerm("—", "muted", 0, false);
        }
        if (unlimited) {
            return new SubscriptionTerm("∞", "white", 0, false);
        }
        if (expires == null || expires <= 0) {
            return new SubscriptionTerm("?", "muted", 0, false);
        }

        Instant expiry = Instant.ofEpochSecond(expires);
        long remainingMillis = Duration.between(now, expiry).toMillis();
        if (remainingMillis <= 0) {
            return new SubscriptionTerm("0д", "red", 0, true);
        }

        // Ceiling division, so 25 hours left counts as 2 days and 1 millisecond counts as 1.
        long days = (remainingMillis + Duration.ofDays(1).toMillis() - 1) / Duration.ofDays(1).toMillis();
        ZonedDateTime nowDate = now.atZone(ZoneOffset.UTC);
        ZonedDateTime expiryDate = expiry.atZone(ZoneOffset.UTC);
        // Counts the difference in calendar months in UTC. For example, from day 31 of one month
        // to day 15 of the next this gives 1. The next line then sees that adding one month
        // overshoots the expiry and drops it to 0, so the badge shows days instead.
        long months = Math.max(0, ((expiryDate.getYear() - nowDate.getYear()) * 12L)
            + expiryDate.getMonthValue() - nowDate.getMonthValue());
        if (nowDate.plusMonths(months).isAfter(expiryDate)) months--;
        // Up to 2 days is red, up to 5 days is gold, more than 6 calendar months is purple, and
        // anything else is green.
        String tone = remainingMillis <= Duration.ofDays(2).toMillis() ? "red"
            : remainingMillis <= Duration.ofDays(5).toMillis() ? "gold"
            : expiry.isAfter(nowDate.plusMonths(6).toInstant()) ? "purple"
            : "green";
        return new SubscriptionTerm(months > 0 ? months + "м" : days + "д", tone, days, false);
    }

    /**
     * "white" uses INK, and "muted" or any unknown tone uses MUTED. The other tones pick one of
     * two colors depending on whether HiveTheme.mode is "light".
     */
    int color() {
        switch (tone) {
            case "white":
                return HiveTheme.INK;
            case "purple":
                return HiveTheme.mode.equals("light") ? 0xFF7344A5 : 0xFFC2A0F4;
            case "green":
                return HiveTheme.mode.equals("light") ? 0xFF246B40 : 0xFFA1C88E;
            case "gold":
                return HiveTheme.mode.equals("light") ? 0xFF805710 : 0xFFE2B04E;
            case "red":
                return HiveTheme.mode.equals("light") ? 0xFFA82735 : 0xFFF58C81;
            default:
                return HiveTheme.MUTED;
        }
    }
}
