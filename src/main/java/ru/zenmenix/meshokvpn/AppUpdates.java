/*
 * Drives the in-app update banner: it fetches the release feed on a background thread, downloads
 * the APK through DownloadManager, hash-checks it, then hands it to the package installer. The
 * release, the download id and the verifying and ready flags are mirrored in the "updates"
 * SharedPreferences, so a download in progress survives an activity restart. Worker threads report
 * back only through runOnUiThread, and once closed is set those late callbacks do nothing. The
 * owning activity must call attach before paint can show anything. check, poll and resume drive
 * progress, and poll is what moves a finished download into verification.
 */
package ru.zenmenix.meshokvpn;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

final class AppUpdates {
    static final String FEED = "https://updates.example/downloads/android-lte-latest.json";
    /**
     * Minimum wall-clock gap between successful automatic feed checks, 15 minutes.
     */
    private static final long REFRESH_MS = 15L * 60_000;
    /**
     * Minimum elapsed-time gap between automatic attempts. Failed checks never update "checked",
     * so without this they could repeat more than once a minute.
     */
    private static final long MIN_ATTEMPT_MS = 60_000;

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final DownloadManager manager;
    private final int installed;
    private LinearLayout banner;
    private TextView title;
    private TextView description;
    private TextView action;
    /**
     * Release shown in the banner; null hides it. While a download is pending it remains the
     * release that download was started for.
     */
    AppRelease release;
    /**
     * DownloadManager id of the pending or finished download, -1 when there is none.
     */
    private long download;
    private long lastAttempt = -1;
    private boolean checking;
    private boolean ready;
    private boolean verifying;
    /**
     * Set when install sends the user to the unknown-sources settings page, so resume can retry
     * install on return.
     */
    private boolean awaitingPermission;
    private boolean closed;
    /**
     * Status text shown in place of the download size; empty until a download starts or fails.
     */
    private String detail = "";

    AppUpdates(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        manager = activity.getSystemService(DownloadManager.class);
        // Falls back to 0 when package info cannot be read, so any valid feed release counts as
        // newer.
        int currentVersion;
        try {
            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            currentVersion = 0;
        }
        installed = currentVersion;
        download = prefs.getLong("download", -1);
        try {
            // A pending download restores the release it was started for rather than the last
            // fetched one. The "{}" default makes parse throw, which leaves release null.
            String key = download >= 0 ? "download_release" : "release";
            release = AppRelease.parse(prefs.getString(key, "{}"), installed);
        } catch (Exception ignored) {
        }
        // If the pending download's release cannot be restored, for instance because the installed
        // version already reached it, the download is dropped and the cached feed release is tried
        // instead.
        if (release == null && download >= 0) {
            clearDownload();
            try { release = AppRelease.parse(prefs.getString("release", "{}"), installed); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Builds the banner and adds it to parent; until this runs, paint does nothing.
     */
    void attach(LinearLayout parent) {
        banner = HiveUi.column(activity);
        banner.setPadding(activity.dp(15), activity.dp(12), activity.dp(15), activity.dp(12));
        banner.setBackground(HiveUi.material(activity, 18));
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        title = HiveUi.text(activity, "", 14, HiveUi.INK, true);
        description = HiveUi.text(activity, "", 12, HiveUi.MUTED, false);
        banner.addView(title);
        HiveUi.gap(banner, 4);
        banner.addView(description);
        HiveUi.gap(banner, 10);
        action = HiveUi.button(activity, activity.getString(R.string.download_update), false, this::act);
        banner.addView(action, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.setMargins(activity.dp(24), 0, activity.dp(24), activity.dp(8));
        parent.addView(banner, parameters);
        paint();
    }

    void check(boolean manual) {
        if (checking || closed) return;
        long now = System.currentTimeMillis();
        // Automatic checks are skipped if the last successful check was under 15 minutes ago by
        // wall clock; manual checks bypass both throttles.
        if (!manual && now - prefs.getLong("checked", 0) < REFRESH_MS) return;
        long elapsed = SystemClock.elapsedRealtime();
        if (!manual && lastAttempt >= 0 && elapsed - lastAttempt < MIN_ATTEMPT_MS) return;
        lastAttempt = elapsed;
        checking = true;
        new Thread(() -> {
            AppRelease found = null;
            boolean readable = true;
            try {
                // Read or parse failures, including a document that fails validation, count as
                // unreadable. A valid release that is not newer yields a null result that still
                // counts as success.
                found = AppRelease.parse(new MeshCatalog(activity).read(FEED), installed);
            } catch (Exception ignored) {
                readable = false;
            }
            AppRelease fetched = found;
            boolean success = readable;
            activity.runOnUiThread(() -> {
                // Cleared before the closed test, so the in-flight flag is reset even after close.
                checking = false;
                if (closed) return;
                if (success) {
                    // Only a successful read updates the timestamp and the cached release. It
                    // stores "{}" when nothing newer exists, so a stale release is not restored
                    // later.
                    prefs.edit().putLong("checked", System.currentTimeMillis())
                            .putString("release", fetched == null ? "{}" : fetched.json).apply();
                    // A pending download keeps its own release in the banner.
                    if (download < 0) release = fetched;
                    paint();
                    if (manual && fetched == null) activity.message(R.string.up_to_date);
                } else if (manual) activity.message(R.string.update_check_failed);
            });
        }, "hive-update-check").start();
    }

    void resume() {
        if (awaitingPermission) {
            awaitingPermission = false;
            // Retries install only if the permission was actually granted on the settings page.
            if (!AndroidCompat.needsInstallPermission(activity)) install();
        }
        check(false);
    }

    void close() {
        closed = true;
    }

    void poll() {
        check(false);
        // There is nothing to track without a download, while a verification is running, or once
        // the file is already verified.
        if (download < 0 || release == null || verifying || ready || closed) return;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(download))) {
            // A missing row for the stored id is treated like a failed download.
            if (cursor == null || !cursor.moveToFirst()) {
                fail();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                verify();
            } else if (status == DownloadManager.STATUS_FAILED) {
                fail();
            } else {
                long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // release.bytes is at least 1 after validation, so the division is defined. For
                // example, 52,428,800 of 104,857,600 bytes gives 50, and the clamp keeps the
                // result within 0 to 100.
                int percent = (int) Math.max(0, Math.min(100, bytes * 100 / release.bytes));
                detail = status == DownloadManager.STATUS_PAUSED
                        ? activity.getString(R.string.update_waiting)
                        : activity.getString(R.string.update_progress, percent);
                paint();
            }
        } catch (Exception ignored) {
            fail();
        }
    }

    /**
     * Button handler: installs a verified file or starts a download. During a running download it
     * does nothing, which matches the button being disabled by paint.
     */
    private void act() {
        if (ready) {
            install();
        } else if (download < 0) {
            download();
        }
    }

    private void download() {
        if (release == null || manager == null) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url));
            request.setTitle("Hive VPN " + release.version);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The timestamp in the file name gives each attempt a distinct name in the app's
            // external Downloads folder.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    "HiveVPN-" + release.code + "-" + System.currentTimeMillis() + ".apk");
            download = manager.enqueue(request);
            // Storing the id together with the release JSON lets the constructor resume this
            // download after a restart.
            prefs.edit().putLong("download", download).putString("download_release", release.json).apply();
            detail = activity.getString(R.string.update_progress, 0);
            paint();
        } catch (Exception ignored) {
            fail();
        }
    }

    private void verify() {
        // Set before the thread starts so poll does not begin a second verification of the same
        // download.
        verifying = true;
        detail = activity.getString(R.string.update_verifying);
        paint();
        // Captured so the worker checks this download against this release even if the fields
        // change meanwhile.
        long expected = download;
        AppRelease checked = release;
        new Thread(() -> {
            boolean valid = false;
            try {
                Uri uri = manager.getUriForDownloadedFile(expected);
                if (uri != null) {
                    try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                        valid = stream != null && checked.verify(stream);
                    }
                }
            } catch (Exception ignored) {
                valid = false;
            }
            boolean result = valid;
            activity.runOnUiThread(() -> {
                // A download cleared or restarted during hashing makes this result stale, so it is
                // dropped.
                if (closed || download != expected) return;
                verifying = false;
                if (!result) {
                    // A wrong size or hash removes the download entry, and the button offers the
                    // download again.
                    fail();
                    return;
                }
                ready = true;
                detail = activity.getString(R.string.update_ready);
                paint();
            });
        }, "hive-update-verify").start();
    }

    private void install() {
        if (!ready) return;
        try {
            // Without the unknown-sources permission, this opens the app's settings page and
            // relies on resume to call install again.
            if (AndroidCompat.needsInstallPermission(activity)) {
                awaitingPermission = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Uri uri = manager.getUriForDownloadedFile(download);
            if (uri == null) {
                fail();
                return;
            }
            // The read grant lets the receiving installer open the DownloadManager content Uri.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            // Errors such as no activity handling the intent only show a message; the verified
            // download is kept.
            activity.message(R.string.update_install_failed);
        }
    }

    /**
     * Removes the DownloadManager entry and its stored keys and resets the progress flags. It
     * leaves release and detail untouched, so the banner still offers the same release.
     */
    private void clearDownload() {
        if (download >= 0 && manager != null) {
            try { manager.remove(download); } catch (Exception ignored) { }
        }
        download = -1;
        ready = false;
        verifying = false;
        prefs.edit().remove("download").remove("download_release").apply();
    }

    private void fail() {
        // Because clearDownload sets download to -1, paint re-enables the button as a download for
        // another attempt.
        clearDownload();
        detail = activity.getString(R.string.update_failed);
        paint();
    }

    void paint() {
        if (banner == null) return;
        // Animates only the change from hidden to visible, not every repaint.
        boolean animate = release != null && banner.getVisibility() != View.VISIBLE;
        banner.setVisibility(release == null ? View.GONE : View.VISIBLE);
        if (animate) HiveMotion.enter(banner, true, 0);
        if (release == null) return;
        title.setText(activity.getString(R.string.update_available, release.version));
        // Without status text, the description shows the size in whole MiB rounded up. For
        // example, 15,000,000 bytes is about 14.3 MiB and shows as 15.
        description.setText(detail.isEmpty() ? activity.getString(R.string.update_size,
                (int) Math.ceil(release.bytes / 1048576.0)) : detail);
        action.setText(ready ? R.string.install_update : download >= 0
                ? R.string.update_downloading : R.string.download_update);
        // Disabled only while a download is pending and not yet verified.
        action.setEnabled(download < 0 || ready);
    }
}
