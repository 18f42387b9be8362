/*
 * Keeps at most one diagnostic report body in private preferences, tagged with a SHA-256 hash of
 * the subscription string that queued it, and retries posting it until it is accepted, refused or
 * two days old. enqueue stores a body only when none is pending for that subscription, and deliver
 * hands the body to a Sender and records a status and a receipt id. resume and schedule run
 * delivery on one shared worker thread and keep a persisted JobScheduler job queued for the body's
 * request_id, so retries continue after the process ends.
 */
package ru.zenmenix.meshokvpn;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class ReportOutbox {
    interface Sender { int send(String subscription, String body) throws Exception; }

    /**
     * Measured from the created time given to enqueue; a body whose age reaches this is finished
     * as "expired" without being sent.
     */
    static final long LIFETIME = TimeUnit.DAYS.toMillis(2);
    /**
     * Every schedule call uses this one id, so scheduling again replaces the job already queued
     * under it.
     */
    private static final int JOB = 1212765765;
    /**
     * A single thread, so deliveries started by resume never run concurrently with each other.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    ReportOutbox(Context context) {
        prefs = context.getSharedPreferences("report_outbox", Context.MODE_PRIVATE);
    }

    /**
     * The hash is encoded with NO_WRAP so it has no trailing newline and compares equal to the
     * stored owner; SHA-256 is a required MessageDigest algorithm, so the catch should not run.
     */
    static String owner(String subscription) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(subscription.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
    }
    /**
     * Returns "" both when nothing is stored and when another subscription owns the stored body,
     * so callers cannot tell those cases apart.
     */
    String pending(String subscription) {
        return owner(subscription).equals(prefs.getString("owner", ""))
                ? prefs.getString("body", "") : "";}
    String status(String subscription) {
        return owner(subscription).equals(prefs.getString("owner", ""))
                ? prefs.getString("status", "") : "";}
    int receipt() { return prefs.getInt("receipt", 0); }
    /**
     * If this subscription already has a body pending, the && short-circuits and the existing body
     * is kept; otherwise clear() drops any other owner's body, status and receipt first. commit()
     * is synchronous, so a failed write becomes an IOException.
     */
    void enqueue(String subscription, String body, long created) throws IOException {
        if (pending(subscription).isEmpty() && !prefs.edit().clear().putString("owner", owner(subscription))
                .putString("body", body).putLong("created", created)
                .putString("status", "pending").commit()) { throw new IOException(); }
    }
    /**
     * Returns true while a report is still waiting for a retry and false once nothing remains; a
     * body owned by a different subscription is wiped, not sent.
     */
    boolean deliver(String subscription, long now, Sender sender) {
        if (!prefs.contains("body")) return false;
        String body = pending(subscription);
        if (body.isEmpty()) { prefs.edit().clear().commit(); return false; }
        // For example, created 0 and now 172_800_000 gives an age equal to LIFETIME, so the body
        // expires.
        if (now - prefs.getLong("created", 0) >= LIFETIME) return finish("expired", 0);
        try {
            int id = sender.send(subscription, body);
            // An id of zero or less falls through to return true, leaving the body for another
            // attempt.
            if (id > 0) return finish("received", id);
        } catch (InternetProbe.HttpFailure failure) {
            if (failure.status == 401 || failure.status == 403 || failure.status == 404) {
                return finish("access", 0);
            }
            // 429 keeps the body and marks it "limited"; other 4xx codes except 408 finish as
            // "rejected", while 408, 5xx and non-HTTP exceptions leave the body pending.
            if (failure.status == 429) {
                prefs.edit().putString("status", "limited").commit();
            } else if (failure.status >= 400 && failure.status < 500 && failure.status != 408) {
                return finish("rejected", 0);
            }
        } catch (Exception ignored) {}
        return true;
    }
    /**
     * Keeps the owner so status() still answers for this subscription. The result is inverted:
     * false when the write succeeded, true when it failed and the body may still be stored.
     */
    private boolean finish(String status, int receipt) {
        return !prefs.edit().remove("body").remove("created")
                .putInt("receipt", receipt).putString("status", status).commit();
    }

    /**
     * The raw encrypted snapshot serves as the subscription, so owner hashes are of that stored
     * form. A failed decode or a response without a boolean "received" throws, which deliver
     * treats as a retry.
     */
    boolean deliver(Context context) {
        return deliver(SecureStore.snapshot(context), System.currentTimeMillis(), (subscription, body) -> {
        String decoded = SecureStore.decode(subscription);
        if (decoded.isEmpty()) { throw new IOException(); }
        JSONObject receipt = new JSONObject(new MeshCatalog(context)
                .post(DiagnosticReport.endpoint(decoded), body));
        return receipt.getBoolean("received") ? receipt.getInt("id") : 0;});
    }
    /**
     * The application context is captured so the queued task holds no shorter-lived context; the
     * job is scheduled before the attempt, so a retry stays queued even if the attempt is cut
     * short.
     */
    static void resume(Context context) {
        Context app = context.getApplicationContext();
        ReportOutbox outbox = new ReportOutbox(app);
        if (!outbox.prefs.contains("body")) return;
        worker.execute(() -> {
            schedule(app);
            outbox.deliver(app);
        });
    }
    /**
     * A new job is built only when none is pending or it carries another request_id, so repeated
     * calls do not restart the backoff. A body that is not JSON with a request_id schedules
     * nothing.
     */
    static void schedule(Context context) {
        ReportOutbox outbox = new ReportOutbox(context);
        if (!outbox.prefs.contains("body")) return;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        try {
            String identifier = new JSONObject(outbox.prefs.getString("body", ""))
                    .getString("request_id");
            JobInfo pending = jobs.getPendingJob(JOB);
            if (pending == null || !identifier.equals(pending.getExtras().getString("request_id"))) {
                PersistableBundle extras = new PersistableBundle();
                extras.putString("request_id", identifier);
                // Waits at least 30 s, needs any network, survives reboot and backs off
                // exponentially from 30 s between retries.
                jobs.schedule(new JobInfo.Builder(JOB,
                        new ComponentName(context, ReportDeliveryJob.class)).setExtras(extras)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                        .setMinimumLatency(30_000).setBackoffCriteria(30_000,
                                JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            }
        } catch (RuntimeException | JSONException ignored) {}
}}
