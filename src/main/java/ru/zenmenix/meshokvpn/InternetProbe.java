/*
 * Confirms that traffic leaves through an expected IPv4 address and that HTTPS reaches the open
 * internet. An IP echo service is asked first and a trace endpoint second, and the reported
 * address must equal the expected one. After that, two no-content endpoints are tried in turn
 * until one answers 204. verify runs these steps one after another on the calling thread, while
 * verifyStartup runs the HTTPS check alongside the address lookups on a small pool of daemon
 * threads. All fetching goes through the Fetcher, and failures and mismatches are passed to the
 * Reporter under short event names.
 */
package ru.zenmenix.meshokvpn;

import java.io.IOException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class InternetProbe {
    interface Fetcher { Response get(String url) throws IOException; }

    interface Reporter { void report(String event, Throwable error); }

    static final String PRIMARY = "https://api.ipify.org";
    static final String FALLBACK = "https://1.1.1.1/cdn-cgi/trace";
    static final String[] HTTPS = {
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204"
    };

    static boolean verify(String expected, Fetcher fetcher, Reporter reporter) {
        // Rejecting a malformed expected address up front means no request is made when the
        // comparison could never succeed.
        if (!ipv4(expected)) {
            reporter.report("ip_probe", new InvalidResponse());
            return false;
        }

        boolean exitOk = false;
        // Index 0 asks PRIMARY, whose body is the bare address, and index 1 asks FALLBACK, whose
        // body is key=value lines parsed by traceIp. A mismatch ends the check at once without
        // trying the fallback, while a transport, status or parse failure moves on to it.
        for (int index = 0; index < 2; index++) {
            // Checked before each attempt, so an interrupted caller stops between requests.
            if (Thread.currentThread().isInterrupted()) return false;
            try {
                Response response = fetcher.get(index == 0 ? PRIMARY : FALLBACK);
                if (response.status() != 200) throw new HttpFailure(response.status());
                String actual = index == 0 ? response.body().trim() : traceIp(response.body());
                if (!ipv4(actual)) throw new InvalidResponse();
                if (!expected.equals(actual)) {
                    reporter.report("ip_mismatch", null);
                    return false;
                }
                exitOk = true;
                if (index == 1) reporter.report("ip_fallback_ok", null);
                break;
            } catch (IOException error) {
                reporter.report(index == 0 ? "ip_probe" : "ip_fallback", error);
            }
        }
        if (!exitOk) return false;

        return verifyHttps(fetcher, reporter);
    }

    static boolean verifyStartup(String expected, Fetcher fetcher, Reporter reporter) {
        if (!ipv4(expected)) {
            reporter.report("ip_probe", new InvalidResponse());
            return false;
        }
        ExecutorService executor = Executors.newFixedThreadPool(3, task -> {
            Thread thread = new Thread(task, "hive-startup-check");
            thread.setDaemon(true);
            return thread;
        });
        CompletionService<String> ips = new ExecutorCompletionService<>(executor);
        try {
            Future<Boolean> https = executor.submit(() -> verifyHttps(fetcher, reporter));
            ips.submit(() -> startupIp(fetcher, PRIMARY, reporter));
            // Gives the primary lookup 350 ms. If it has not finished, or finished without an
            // address, the fallback is started and the loop waits on the outstanding lookups.
            // remaining is 2 when the primary is still pending and 1 when it already came back
            // null, and the first non-null address wins.
            Future<String> first = ips.poll(350, TimeUnit.MILLISECONDS);
            String actual = first == null ? null : first.get();
            if (actual == null) {
                ips.submit(() -> startupIp(fetcher, FALLBACK, reporter));
                int remaining = first == null ? 2 : 1;
                for (int index = 0; index < remaining; index++) {
                    actual = ips.take().get();
                    if (actual != null) break;
                }
            }
            if (actual == null) return false;
            // The address check runs first, so on a mismatch the HTTPS future is never waited on.
            // Otherwise both must succeed.
            return matches(expected, actual, reporter) && https.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException ignored) {
            return false;
        } finally {
            // Interrupts any lookup or HTTPS attempt still running; verifyHttps checks the
            // interrupt flag between its attempts.
            executor.shutdownNow();
        }
    }

    /**
     * Returns null instead of throwing on any IOException, which the completion loop in
     * verifyStartup reads as a failed lookup.
     */
    static String startupIp(Fetcher fetcher, String url, Reporter reporter) {
        try {
            Response response = fetcher.get(url);
            if (response.status() != 200) throw new HttpFailure(response.status());
            String ip = PRIMARY.equals(url) ? response.body().trim() : traceIp(response.body());
            if (!ipv4(ip)) throw new InvalidResponse();
            return ip;
        } catch (IOException error) {
            reporter.report(PRIMARY.equals(url) ? "ip_probe" : "ip_fallback", error);
            return null;
        }
    }

    static boolean matches(String expected, String actual, Reporter reporter) {
        if (expected.equals(actual)) return true;
        reporter.report("ip_mismatch", null);
        return false;
    }

    static boolean verifyHttps(Fetcher fetcher, Reporter reporter) {
        for (int index = 0; index < HTTPS.length; index++) {
            if (Thread.currentThread().isInterrupted()) return false;
            try {
                Response response = fetcher.get(HTTPS[index]);
                // Only 204 counts. Any other status is treated like a network failure, and the
                // next endpoint is tried.
                if (response.status() != 204) throw new HttpFailure(response.status());
                return true;
            } catch (IOException error) {
                reporter.report(index == 0 ? "https_probe" : "https_fallback", error);
            }
        }
        return false;
    }

    /**
     * Requires exactly one line starting with ip=; a body with none or with two such lines is
     * rejected. The value after the prefix is trimmed but not validated here.
     */
    static String traceIp(String body) throws InvalidResponse {
        String result = null;
        for (String line : body.split("\\r?\\n")) {
            if (!line.startsWith("ip=")) continue;
            if (result != null) throw new InvalidResponse();
            result = line.substring(3).trim();
        }
        if (result == null) throw new InvalidResponse();
        return result;
    }

    static boolean ipv4(String value) {
        if (value == null) return false;
        // The -1 limit keeps trailing empty parts, so 1.2.3.4. splits into five parts and fails
        // instead of passing as four.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // The pattern forbids signs, spaces and leading zeros, so 01 fails. It still admits
            // 256 to 999, which the range test rejects, e.g. in 192.168.1.256.
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    record Response(int status, String body) {}

    static final class HttpFailure extends IOException {
        final int status;
        /**
         * Statuses outside 100 to 599 are stored as 0.
         */
        HttpFailure(int status) { super("Probe HTTP response"); this.status = status >= 100 && status <= 599 ? status : 0; }
    }

    static final class InvalidResponse extends IOException { InvalidResponse() { super("Invalid probe response"); } }
}
