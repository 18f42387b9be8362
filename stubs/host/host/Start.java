/*
 * Host driver for the start command: Robolectric plays Android, starts MainActivity from its
 * launcher intent and keeps it running. After each step it prints the texts of the visible views
 * of the top window (an open sheet, else the screen) and any new message, notification or tile
 * state. It does Android's part: after a recreate() it shows the new activity, the app's own
 * screens it starts (QrScanActivity) run over MainActivity and hand their result back. Steps come
 * from standard input, one per line: "tap <text>" (a view, or an action of the shown
 * notification), "type <text>", "back", "wait <seconds>", "allow" for the system's VPN consent,
 * unknown-sources screen or a runtime permission request, "open <uri>" for a link opened in
 * another app, "tile" to bind, show and tap the quick settings tile, "camera <image file>" to put
 * a picture in front of the camera, "pick <image file>" to answer the document picker (and "back"
 * to cancel it), "down <node>" to take a node
 * of the internet stand-in down, and "quit" to end (Maven never closes the input).
 * The device and the internet are host.Device's and host.Internet's stand-ins.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.zenmenix.meshokvpn.MainActivity;
import ru.zenmenix.meshokvpn.VpnTile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Vpn.class, Device.Net.class, Device.Downloads.class, Device.Tiles.class, Device.Owners.class, Device.Lens.class})
public class Start {
    private ActivityController<MainActivity> screen;
    /** The app's own screen started over MainActivity, with the intent that asked for it. */
    private ActivityController<? extends Activity> inner;
    private Intent innerAsked;
    private Activity activity;
    private String toast, notice, tileState;
    private Intent opened;
    private ShadowActivity.PermissionsRequest answered;
    private VpnTile tile;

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
                Notification.Action action = view == null ? action(argument) : null;
                if (view != null) view.performClick();
                else if (action != null) action.actionIntent.send();
                else System.out.println("(nothing to tap: " + argument + ")");
            } else if (step[0].equals("type")) {
                View focused = top().findFocus();
                EditText field = focused instanceof EditText ? (EditText) focused : Device.find(top(), EditText.class);
                if (field != null) field.setText(argument);
            } else if (step[0].equals("allow") && opened != null && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                screen.pause().resume();
            } else if (step[0].equals("allow")) {
                if (!grant()) Device.consent(activity);
            } else if (step[0].equals("open")) {
                screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
            } else if (step[0].equals("tile")) {
                if (tile == null) tile = Robolectric.setupService(VpnTile.class);
                tileState = null;
                showTile();
                tile.onClick();
            } else if (step[0].equals("down")) {
                Internet.down(Integer.parseInt(argument));
            } else if (step[0].equals("camera")) {
                Device.camera(top(), new java.io.File(argument));
            } else if (step[0].equals("pick") && picking()) {
                shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().setData(Device.document(new java.io.File(argument))));
            } else if (step[0].equals("back") && picking()) {
                shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
            } else if (step[0].equals("back")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.dismiss(); else activity.onBackPressed();
            } else if (!step[0].equals("wait")) {
                System.out.println("(steps: tap <text>, type <text>, back, wait <seconds>, allow, open <uri>, tile, camera <image file>, pick <image file>, down <node>, quit)");
            }
            settle(step[0].equals("wait") ? Math.max(1, Integer.parseInt(argument.isEmpty() ? "1" : argument)) : 1);
        }
    }

    /** Lets the main thread and the app's worker threads run for the given seconds, then prints. */
    private void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Device.run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        opened = null;
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            opened = started;
            if (started.getComponent() != null && inner == null
                    && !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                shadowOf(activity).getNextStartedActivityForResult(); // answered when the screen closes
                screen.pause().stop();
                inner = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                innerAsked = started;
            } else System.out.println("(opens " + started + ")");
        }
        if (inner != null && inner.get().isFinishing()) {
            ShadowActivity done = shadowOf(inner.get());
            inner.pause().stop().destroy();
            inner = null;
            screen.restart();
            shadowOf(screen.get()).receiveResult(innerAsked, done.getResultCode(), done.getResultIntent());
            screen.resume();
            ShadowLooper.idleMainLooper();
        }
        activity = inner != null ? inner.get() : screen.get();
        Notification current = shown();
        Bundle shown = current == null ? null : current.extras;
        String notice = shown == null ? null : shown.getCharSequence(Notification.EXTRA_TITLE) + " · " + shown.getCharSequence(Notification.EXTRA_TEXT);
        if (notice != null && !notice.equals(this.notice)) System.out.println("(notification: " + notice + ")");
        this.notice = notice;
        if (tile != null) showTile();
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
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The system's document picker is open over the screen. */
    private boolean picking() {
        return opened != null && Intent.ACTION_OPEN_DOCUMENT.equals(opened.getAction());
    }

    /** The user allows the runtime permissions the screen asked for last, if not answered yet. */
    private boolean grant() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) return false;
        answered = asked;
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
        return true;
    }

    /** The system UI lets the tile listen and prints its label, subtitle and state when they change. */
    private void showTile() {
        tile.onStartListening();
        Tile shown = tile.getQsTile();
        String state = shown.getLabel() + " · " + shown.getSubtitle() + " · " + (shown.getState() == Tile.STATE_ACTIVE ? "on" : "off");
        if (!state.equals(tileState)) System.out.println("(tile: " + state + ")");
        tileState = state;
    }

    /** The notification shown in the shade, or null. */
    private Notification shown() {
        StatusBarNotification[] active = activity.getSystemService(NotificationManager.class).getActiveNotifications();
        return active.length == 0 ? null : active[0].getNotification();
    }

    /** The action of the shown notification with the given title, or null. */
    private Notification.Action action(String title) {
        Notification shown = shown();
        if (shown == null || shown.actions == null) return null;
        for (Notification.Action action : shown.actions)
            if (title.equals(String.valueOf(action.title))) return action;
        return null;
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
}
