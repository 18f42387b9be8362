/*
 * Reads a stream fully into memory and throws an IOException as soon as it yields more than limit
 * bytes.
 */
package ru.zenmenix.meshokvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class BoundedInput {
    static byte[] read(InputStream input, int limit) throws IOException {
        if (limit < 0) throw new IllegalArgumentException("Negative limit");
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] block = new byte[8192];
        int total = 0;
        while (true) {
            // Requesting one byte beyond the remaining allowance detects overflow. With limit 10
            // and 10 bytes already read, wanted is 1, and any byte returned then exceeds the
            // limit.
            int wanted = (int) Math.min(block.length, (long) limit - total + 1);
            int count = input.read(block, 0, wanted);
            if (count < 0) return output.toByteArray();
            // A zero-length read does not mean end of stream, so a single-byte read decides
            // between end of stream and more data.
            if (count == 0) {
                int next = input.read();
                if (next < 0) return output.toByteArray();
                if (total == limit) throw new IOException("Response too large");
                output.write(next);
                total++;
                continue;
            }
            if (count > limit - total) throw new IOException("Response too large");
            output.write(block, 0, count);
            total += count;
        }
    }
}
