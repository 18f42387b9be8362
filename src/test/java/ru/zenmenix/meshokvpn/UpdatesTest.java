package ru.zenmenix.meshokvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import host.Internet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Vpn.class, Device.Net.class, Device.Downloads.class})
public class UpdatesTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Each test starts with a fresh Device, a launched MainActivity and the tour skipped.
    @Before public void started() throws Exception {
        Device.start();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        MainActivityTest.tap(activity, activity.getString(R.string.tour_skip));
    }

    boolean shows(int text) {
        return MainActivityTest.texts(activity.root).contains(activity.getString(text));
    }

    void check() {
        MainActivityTest.tap(activity, activity.t(R.string.settings));
        MainActivityTest.tap(activity, activity.t(R.string.check_updates));
        // Dismisses the newest dialog, so later taps and text reads reach the screen.
        ShadowDialog.getLatestDialog().dismiss();
    }

    void offered() throws InterruptedException {
        check();
        // The offer is the update_available string formatted with the feed's version name.
        ConnectionTest.await(() -> MainActivityTest.texts(activity.root).contains(activity.getString(R.string.update_available, "0.8.28")));
    }

    @Test public void newerReleaseDownloadsVerifiesAndInstalls() throws Exception {
        offered();
        MainActivityTest.tap(activity, activity.getString(R.string.download_update));
        ConnectionTest.await(() -> shows(R.string.install_update));
        MainActivityTest.tap(activity, activity.getString(R.string.install_update));
        // Without permission to install packages, the first install tap sends the user to the
        // unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, pausing and resuming the activity is expected to start the
        // install.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is read back through the content URI that the download service registered for
        // the finished download.
        try (var apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertTrue(new String(apk.readAllBytes()).contains("0.8.28"));
        }
    }

    @Test public void damagedDownloadIsOfferedAgainAndCurrentReleaseIsUpToDate() throws Exception {
        offered();
        JSONObject release = Internet.data.getJSONObject("release");
        String file = release.getString("file");
        // Serving another file makes the download fail its check, and version code 31 makes the
        // next check find no newer release.
        release.put("file", "stubs/host/internet.json").put("version_code", 31);
        try {
            MainActivityTest.tap(activity, activity.getString(R.string.download_update));
            ConnectionTest.await(() -> shows(R.string.update_failed));
            assertTrue(shows(R.string.download_update));
            check();
            ConnectionTest.await(() -> activity.getString(R.string.up_to_date).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Internet.data is shared, so the release entry is restored even when an assertion
            // fails.
            release.put("file", file).put("version_code", 32);
        }
        // After the up-to-date check, the download offer is gone from the screen.
        assertFalse(shows(R.string.download_update));
    }
}
