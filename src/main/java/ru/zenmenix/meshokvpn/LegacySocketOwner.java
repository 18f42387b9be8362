/*
 * Finds the Linux user id that owns a TCP or UDP socket by reading the kernel's /proc/net tables,
 * for protocol numbers 6 and 17 only. Both endpoints are turned into the table's hex form, and
 * every row sharing the local port is ranked by how exactly it matches. The Match collector keeps
 * the best row's uid. The result is -1 when nothing matches, when a host does not resolve, when
 * the families differ, or when the best rank is held by rows of different owners.
 */
package ru.zenmenix.meshokvpn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class LegacySocketOwner {
    private static final String HEX = "0123456789ABCDEF";

    static int find(int protocol, String localHost, int localPort, String remoteHost, int remotePort) {
        if (protocol != 6 && protocol != 17) return -1;
        String path = protocol == 6 ? "/proc/net/tcp" : "/proc/net/udp";
        try {
            byte[] local = InetAddress.getByName(localHost).getAddress();
            byte[] remote = InetAddress.getByName(remoteHost).getAddress();
            if (local.length != remote.length) return -1;
            Match match = new Match();
            // An IPv4 socket may appear in the IPv4 table or, when dual-stack, in the IPv6 table
            // as an ::ffff:a.b.c.d address, so both tables are searched with one Match. IPv6
            // endpoints are looked up only in the 6 table.
            if (local.length == 4) {
                scan(path, local, localPort, remote, remotePort, match);
                local = mapped(local);
                remote = mapped(remote);
            }
            scan(path + "6", local, localPort, remote, remotePort, match);
            return match.uid;
        } catch (UnknownHostException error) {
            return -1;
        }
    }

    private static byte[] mapped(byte[] ipv4) {
        byte[] result = new byte[16];
        result[10] = (byte) 0xff;
        result[11] = (byte) 0xff;
        System.arraycopy(ipv4, 0, result, 12, 4);
        return result;
    }

    // Formats an address the way /proc/net lists it: each 32-bit word byte-reversed, then ":PORT" in hex.
    private static String procAddress(byte[] bytes, int port) {
        StringBuilder out = new StringBuilder();
        for (int word = 0; word < bytes.length; word += 4)
            for (int index = 3; index >= 0; index--) {
                int value = bytes[word + index] & 0xff;
                out.append(HEX.charAt(value >>> 4)).append(HEX.charAt(value & 15));
            }
        out.append(':');
        for (int shift = 12; shift >= 0; shift -= 4) out.append(HEX.charAt((port >>> shift) & 15));
        return out.toString();
    }

    private static void scan(String path, byte[] localBytes, int localPort, byte[] remoteBytes, int remotePort, Match match) {
        String local = procAddress(localBytes, localPort);
        String remote = procAddress(remoteBytes, remotePort);
        // An all-zero local address with the same port matches a socket bound to every address,
        // and an all-zero remote with port 0 matches one that is not connected.
        String wildcard = procAddress(new byte[localBytes.length], localPort);
        String anyRemote = procAddress(new byte[remoteBytes.length], 0);
        // The last five characters are the colon and four hex port digits, used as a cheap filter
        // before splitting the row.
        String matchingPort = local.substring(local.length() - 5);
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Skips the column header row.
            reader.readLine();
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.contains(matchingPort)) continue;
                // Columns are slot, local, remote, state, queues, timer, retransmits and uid, so
                // the uid is field 7.
                String[] fields = line.trim().split("\\s+", 9);
                if (fields.length < 8) continue;
                // Ranks are: exact local plus exact remote 6, wildcard local plus exact remote 4,
                // exact local with no peer 2, wildcard with no peer 0. Any other remote skips the
                // row.
                int score = local.equals(fields[1]) ? 2 : (wildcard.equals(fields[1]) ? 0 : -1);
                if (score < 0) continue;
                if (remote.equals(fields[2])) score += 4;
                else if (!anyRemote.equals(fields[2])) continue;
                match.accept(score, Integer.parseInt(fields[7]));
            }
        } catch (IOException | NumberFormatException ignored) {
        }
    }

    private static final class Match {
        int rank = -1;
        int uid = -1;
        void accept(int candidateRank, int candidateUid) {
            if (candidateRank > rank) {
                rank = candidateRank;
                uid = candidateUid;
            } else if (candidateRank == rank && uid != candidateUid) uid = -1;
        }
    }
}
