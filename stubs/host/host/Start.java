/*
 * Host driver for the start command: Robolectric plays Android, starts MainActivity from its
 * launcher intent and keeps it running. After each step it prints the texts of the visible views
 * of the top window (an open sheet, else the screen) and any new message or notification. Steps
 * come from standard input, one per line: "tap <text>", "type <text>", "back", "wait <seconds>",
 * "allow" for the system's VPN consent or unknown-sources screen, "down <node>" to take a node of
 * the internet stand-in down, and "quit" to end (Maven never closes the input).
 * The device and the internet are host.Device's and host.Internet's stand-ins.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.zenmenix.meshokvpn.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Vpn.class, Device.Net.class, Device.Downloads.class})
public class Start {
    private org.robolectric.android.controller.ActivityController<MainActivity> screen;
    private Activity activity;
    private String toast, notice;
    private Intent opened;

    @Test public void run() throws Exception {
        Device.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = screen.get();
        settle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] step = line.trim().split(" ", 2);
            String argument = step.length > 1 ? step[1] : "";
            System.out.println("> " + line.trim());
            if (step[0].equals("tap")) {
                View view = find(top(), argument, true);
                if (view == null) view = find(top(), argument, false);
                while (view != null && !view.isClickable()) view = (View) (view.getParent() instanceof View ? view.getParent() : null);
                if (view == null) System.out.println("(nothing to tap: " + argument + ")");
                else view.performClick();
            } else if (step[0].equals("type")) {
                View focused = top().findFocus();
                EditText field = focused instanceof EditText ? (EditText) focused : firstField(top());
                if (field != null) field.setText(argument);
            } else if (step[0].equals("allow") && opened != null && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                screen.pause().resume();
            } else if (step[0].equals("allow")) {
                Device.consent(activity);
            } else if (step[0].equals("down")) {
                Internet.down(Integer.parseInt(argument));
            } else if (step[0].equals("back")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.dismiss(); else activity.onBackPressed();
            } else if (!step[0].equals("wait")) {
                System.out.println("(steps: tap <text>, type <text>, back, wait <seconds>, allow, down <node>, quit)");
            }
            settle(step[0].equals("wait") ? Math.max(1, Integer.parseInt(argument.isEmpty() ? "1" : argument)) : 1);
        }
    }

    /** Lets the main thread and the app's worker threads run for the given seconds, then prints. */
    private void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Device.run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (started != null) System.out.println("(opens " + started + ")");
        opened = started;
        StatusBarNotification[] active = activity.getSystemService(NotificationManager.class).getActiveNotifications();
        Bundle shown = active.length == 0 ? null : active[0].getNotification().extras;
        String notice = shown == null ? null : shown.getCharSequence(Notification.EXTRA_TITLE) + " · " + shown.getCharSequence(Notification.EXTRA_TEXT);
        if (notice != null && !notice.equals(this.notice)) System.out.println("(notification: " + notice + ")");
        this.notice = notice;
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) System.out.println("[" + latest + "]");
        toast = latest;
        StringBuilder out = new StringBuilder();
        texts(top(), out);
        System.out.print(out);
        System.out.println("----");
        System.out.flush();
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static String text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text == null || text.length() == 0) text = view.getContentDescription();
        if ((text == null || text.length() == 0) && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
        return text == null ? "" : text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = text(view);
        if (!text.isEmpty()) out.append(text).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first visible view whose text is the wanted one, or else contains it. */
    private static View find(View view, String wanted, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (!wanted.isEmpty() && (exact ? text(view).equals(wanted) : text(view).contains(wanted))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted, exact);
                if (found != null) return found;
            }
        return null;
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
