/*
 * Models one entry of the update feed and checks a downloaded file against it. The constructor
 * rejects any document with missing or out-of-range fields, so every AppRelease that exists has
 * passed validation. parse also returns null unless the release code is newer than the installed
 * version code. The json field keeps the parsed document as text so callers can store it and
 * rebuild the same release later.
 */
package ru.zenmenix.meshokvpn;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppRelease {
    final int code;
    final String version;
    final String url;
    final String sha256;
    final long bytes;
    final String json;

    private AppRelease(JSONObject document) throws Exception {
        code = document.getInt("version_code");
        version = document.getString("version");
        url = document.getString("url");
        sha256 = document.getString("sha256");
        bytes = document.getLong("bytes");
        // The version must be three dot-separated groups of one to four digits. The hash must be
        // 64 lowercase hex characters, the same form verify produces. The size must be between one
        // byte and 200 MiB, and the URL must be exactly the one built from the version.
        if (code <= 0 || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                || !sha256.matches("[0-9a-f]{64}") || bytes < 1 || bytes > 200 * 1024 * 1024L
                || !url.equals("https://updates.example/downloads/HiveVPN-LTE-" + version + ".apk")) {
            throw new IllegalArgumentException("Invalid release");
        }
        json = document.toString();
    }

    static AppRelease parse(String raw, int installed) throws Exception {
        AppRelease value = new AppRelease(new JSONObject(raw));
        return value.code > installed ? value : null;
    }

    boolean verify(InputStream stream) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = stream.read(buffer)) != -1; ) {
            total += read;
            // Stops as soon as the stream passes the declared size without hashing the rest. For
            // example, with 1000 bytes declared it stops on reading the 1001st byte.
            if (total > bytes) return false;
            digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Both the exact byte count and the digest must match.
        return total == bytes && sha256.equals(actual.toString());
    }
}
