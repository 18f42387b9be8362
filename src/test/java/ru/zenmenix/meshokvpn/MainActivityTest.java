/*
 * Robolectric tests that drive MainActivity as a user would: each launches it from the launcher
 * intent, taps visible labels and reads the texts of visible views. They cover the onboarding
 * tour, the split-route defaults, theme switching, every language, subscription links and the QR
 * scan screen. The helpers screen, texts, tap and find walk the view tree depth first and treat a
 * view that is not visible, with all its children, as absent. UpdatesTest reuses tap and texts.
 */
package ru.zenmenix.meshokvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The subscription link the tests expect back from SecureStore, in its masked form on screen.
     * SmallPartsTest also encodes it into a QR image.
     */
    static final String LINK = "https://vpn.service.example/sub/" + "A".repeat(43);

    static MainActivity launch() {
        return screen().get();
    }

    /** Starts MainActivity from the launcher; the controller follows a recreated activity. */
    static ActivityController<MainActivity> screen() {
        // Installed before the activity is built, so setup's create, start and resume already find
        // the key store.
        host.DeviceKeyStore.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drains the tasks posted to the main looper during setup, so callers see the screen after
        // they have run.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Each visible TextView adds its text and a newline, depth first. Because labels are separated
     * by newlines, a search for "\ndiscord.com\n" matches a whole label and not part of one.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Taps the view showing the text in the top window (an open sheet, else the screen). */
    static void tap(MainActivity activity, String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Searches the newest dialog while it is still showing, otherwise the activity window. The
        // label must match exactly and be visible, or no view is found.
        View view = find(sheet != null && sheet.isShowing() ? sheet.getWindow().getDecorView() : activity.getWindow().getDecorView(),
            shown -> shown instanceof TextView && ((TextView) shown).getText().toString().equals(text));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Lets the work the click posted, such as a render or a recreate, run before the caller
        // checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The first visible view, depth first, that is the wanted one. */
    static View find(View view, java.util.function.Predicate<View> wanted) {
        // A hidden view is never matched and its children are not searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void firstLaunchShowsTourThenVpnPage() {
        MainActivity activity = launch();
        Dialog tour = ShadowDialog.getLatestDialog();
        // The tour is a dialog over the screen, while the page beneath already shows the welcome
        // title.
        assertTrue(texts(tour.getWindow().getDecorView()).contains(activity.getString(R.string.tour_title)));
        assertTrue(texts(activity.root).contains(activity.getString(R.string.welcome_title)));
    }

    /** A new install starts on "Only selected" with its preset sites; one that saw the tour before keeps its own rules. */
    @Test public void freshStartRoutesOnlySelectedSites() {
        MainActivity activity = launch();
        // Skipping closes the tour dialog, so the next tap searches the activity window.
        tap(activity, activity.t(R.string.tour_skip));
        tap(activity, activity.t(R.string.routes));
        assertEquals(SplitRoutes.SELECTED, activity.prefs().getString("split_mode", ""));
        assertTrue(texts(activity.root).contains("\ndiscord.com\n"));
        // Clearing everything but intro_seen makes the next launch look like an install that saw
        // the tour before. That launch is expected to get the legacy mode instead of the
        // selected-sites preset.
        activity.prefs().edit().clear().putBoolean("intro_seen", true).commit();
        assertEquals(SplitRoutes.LEGACY, launch().prefs().getString("split_mode", ""));
    }

    @Test public void themeChangeShowsTheRecreatedScreenInTheNewTheme() {
        // The controller is kept because the theme tap recreates the activity, and screen.get()
        // then returns the new instance.
        ActivityController<MainActivity> screen = screen();
        MainActivity dark = screen.get();
        tap(dark, dark.t(R.string.tour_skip));
        tap(dark, dark.t(R.string.settings));
        tap(dark, dark.t(R.string.theme_light));
        assertNotSame(dark, screen.get());
        assertEquals("light", HiveTheme.mode);
        // The recreated screen has the light background, while the old instance keeps the dark one
        // it was built with.
        assertEquals(HiveTheme.BG, ((android.graphics.drawable.ColorDrawable) screen.get().root.getBackground()).getColor());
        assertNotEquals(HiveTheme.BG, ((android.graphics.drawable.ColorDrawable) dark.root.getBackground()).getColor());
    }

    @Test public void everyLanguageShowsItsOwnTextsOnEachPage() {
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (String tag : Language.TAGS) {
            // The language is stored in the shared preferences before launch, so the activity
            // starts in that language.
            VpnSettings.prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("language", tag).commit();
            MainActivity activity = launch();
            titles.add(activity.t(R.string.welcome_title));
            // Pages 2, 1 and 0 are each set and rendered directly, ending on page 0, and each must
            // show some text.
            for (int page = 2; page >= 0; page--) {
                activity.page = page;
                activity.render();
                assertFalse(texts(activity.root).isEmpty());
            }
        }
        // There is one fewer distinct welcome title than there are tags, so exactly one pair of
        // tags shares a title and every other tag has its own.
        assertEquals(Language.TAGS.length - 1, titles.size());
    }

    @Test public void pastedAndDeepLinksStoreSubscription() {
        MainActivity activity = launch();
        // A link on another host is refused, not stored, and answered with the invalid-link toast.
        assertFalse(activity.store("https://evil.example/sub/x"));
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        // The deep link carries the subscription URL percent-encoded in its url parameter.
        // onNewIntent stores it, and the screen then shows its masked form.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("meshok://import?url=" + Uri.encode(LINK))));
        assertEquals(LINK, SecureStore.load(activity));
        assertTrue(texts(activity.root).contains(MainActivity.masked(LINK)));
    }

    /** The QR screen opened from the add sheet refuses a picked image holding other text, then returns the link its camera reads. */
    @Test @org.robolectric.annotation.Config(shadows = {host.Device.Lens.class, host.Device.Net.class})
    public void qrScreenReturnsTheLinkItsCameraReads() throws Exception {
        // Device.start sets up the back camera, the apps and the network before launch.
        host.Device.start();
        MainActivity activity = launch();
        tap(activity, activity.t(R.string.tour_skip));
        tap(activity, activity.t(R.string.add_subscription));
        // The add sheet offers camera and image scanning under one label joined by " / ".
        tap(activity, activity.t(R.string.scan_qr) + " / " + activity.t(R.string.image_qr));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.REQUEST, asked.requestCode);
        // The camera permission is granted before the scan activity is created.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, asked.intent).setup().get();
        View screen = scan.getWindow().getDecorView();
        find(screen, shown -> shown instanceof TextView && ((TextView) shown).getText().toString().equals(scan.getString(R.string.image_qr))).performClick();
        Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The picker hands back a content URI that Device.document serves from a picture holding
        // other text. The screen must show the invalid-QR message and stay open.
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(host.Device.document(new File("stubs/host/qr-other.png"))));
        ConnectionTest.await(() -> texts(screen).contains(scan.getString(R.string.invalid_qr_subscription)));
        assertFalse(scan.isFinishing());
        // Puts the subscription QR picture in front of the camera and makes the preview surface
        // available. From then on, each Device.run call feeds the preview one NV21 frame.
        host.Device.camera(screen, new File("stubs/host/qr-subscription.png"));
        ConnectionTest.await(scan::isFinishing);
        // The scan result is handed back by hand to MainActivity under the original request, as
        // the system would do.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(LINK, SecureStore.load(activity));
        assertTrue(texts(activity.root).contains(MainActivity.masked(LINK)));
    }
}
