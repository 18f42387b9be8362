/*
 * Turns user input into a canonical route target: an IPv6 address, a dotted-quad IPv4 address or a
 * lowercase ASCII hostname with at least one dot. Input may be a bare host, a bracketed IPv6
 * literal or an http/https URL whose host is extracted. Every failure, including parser
 * exceptions, becomes one IllegalArgumentException("Invalid route target"); ip then classifies the
 * normalized result.
 */
package ru.zenmenix.meshokvpn;

import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

final class RouteTarget {
    static String normalize(String input) {
        try {
            String value = input.trim();
            // Whitespace, backslashes and % are refused outright, which also rules out IPv6 zone
            // ids and percent-encoded hosts.
            if (value.isEmpty() || value.matches(".*[\\s\\\\].*") || value.contains("%")) {
                throw new IllegalArgumentException();
            }
            if (value.contains("://")) {
                URI uri = URI.create(value);
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        && !"http".equalsIgnoreCase(uri.getScheme())
                        || uri.getRawUserInfo() != null) {
                    throw new IllegalArgumentException();
                }
                String authority = uri.getRawAuthority();
                if (authority == null || authority.contains("@")) {
                    throw new IllegalArgumentException();
                }
                // Drops the port: "[::1]:443" becomes "[::1]" and "example.com:8080" becomes
                // "example.com".
                value = authority.startsWith("[")
                        ? authority.substring(0, authority.indexOf(']') + 1)
                        : authority.split(":", 2)[0];
            }
            if (value.startsWith("[") && value.endsWith("]")) {
                value = value.substring(1, value.length() - 1);
            }
            if (value.contains(":")) {
                if (!value.matches("[0-9a-fA-F:.]+")) {
                    throw new IllegalArgumentException();
                }
                InetAddress address = InetAddress.getByName(value);
                if (!(address instanceof Inet6Address)) {
                    throw new IllegalArgumentException();
                }
                return address.getHostAddress();
            }
            if (value.matches("[0-9.]+")) {
                String[] parts = value.split("\\.", -1);
                if (parts.length != 4) {
                    throw new IllegalArgumentException();
                }
                for (String part : parts) {
                    if (part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255
                            || part.length() > 1 && part.startsWith("0")) {
                        throw new IllegalArgumentException();
                    }
                }
                return value;
            }
            // One trailing dot is removed, then IDN converts Unicode labels to ASCII and the STD3
            // rules reject characters outside letters, digits and hyphens; single-label names such
            // as "localhost" fail the dot check.
            String host = value.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
            host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
            if (host.length() > 253 || !host.contains(".") || host.contains("..")) {
                throw new IllegalArgumentException();
            }
            return host;
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid route target");
        }
    }

    /**
     * Meant for normalize output, where an IPv4 address matches only digits and dots and an IPv6
     * address always contains a colon.
     */
    static boolean ip(String target) {
        return target.contains(":") || target.matches("[0-9.]+");
    }
}
