/*
 * Shows a three-step introductory sheet over the main screen and moves the main activity to the
 * page each step describes. The intro_seen flag is written as soon as the tour is built, so
 * closing the sheet in any way counts as having seen it. Both the final Next press and Skip return
 * the activity to page 0 before dismissing the sheet.
 */
package ru.zenmenix.meshokvpn;

import android.content.Intent;
import android.widget.TextView;

final class IntroTour {
    private final MainActivity activity;
    private final HiveSheet sheet;
    private final TextView count, title, copy, next;
    private final int[] pages = {0, 1, 2};
    private final int[] titles = {R.string.tour_connect, R.string.tour_routes, R.string.tour_access};
    private final int[] texts = {R.string.tour_connect_body, R.string.tour_routes_body, R.string.tour_access_body};
    private int step;

    IntroTour(MainActivity activity) {
        this.activity = activity;
        activity.prefs().edit().putBoolean("intro_seen", true).apply();
        sheet = new HiveSheet(activity, activity.getString(R.string.tour_title), null, false);
        count = HiveUi.text(activity, "", 12, HiveUi.ACCENT, true);
        title = HiveUi.text(activity, "", 21, HiveUi.INK, true);
        copy = HiveUi.text(activity, "", 15, HiveUi.INK, false);
        sheet.content.addView(count); HiveUi.gap(sheet.content, 10);
        sheet.content.addView(title); HiveUi.gap(sheet.content, 10);
        sheet.content.addView(copy);
        // On the last step the same button finishes the tour instead of advancing, which keeps
        // step inside the three-entry arrays.
        next = sheet.primary(activity.getString(R.string.tour_next), () -> {
            if (step == 2) {
                this.activity.page = 0;
                this.activity.render();
                sheet.dismiss();
                return;
            }
            step++;
            showStep();
        });
        HiveUi.gap(sheet.footer, 8);
        sheet.footer.addView(HiveUi.button(activity,
            activity.getString(R.string.tour_skip), false, () -> {
                this.activity.page = 0;
                this.activity.render();
                sheet.dismiss();
            }));
        showStep();
        sheet.show();
    }

    static void firstLaunch(MainActivity activity) {
        Intent intent = activity.getIntent();
        if (activity.prefs().getBoolean("intro_seen", false)) return;
        // Only a launcher start qualifies, so opening the activity through any other intent never
        // starts the tour.
        if (!Intent.ACTION_MAIN.equals(intent.getAction()) ||
            !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return;
        // Posted to the root view so the sheet is built after the work currently on the main
        // thread. The conditions are checked again because the activity may have finished, or the
        // flag may have been set, in between.
        activity.root.post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed() &&
                !activity.prefs().getBoolean("intro_seen", false)) new IntroTour(activity);
        });
    }

    private void showStep() {
        // Switches and redraws the activity behind the sheet so it shows the page the current step
        // describes.
        activity.page = pages[step];
        activity.render();
        // The counter is 1-based, e.g. step 0 shows 1 / 3.
        count.setText((step + 1) + " / 3");
        title.setText(titles[step]);
        copy.setText(texts[step]);
        next.setText(step == 2 ? R.string.tour_done : R.string.tour_next);
        sheet.panel.setBackground(HiveUi.material(activity, 28));
    }
}
