/*
 * Bottom sheet dialog for an Activity: a rounded panel with a grip, a title row with a close
 * button, an optional subtitle, a content column and a footer column. Callers fill content and
 * footer; primary() appends a full-width button to the footer. Non-expanded sheets put content in
 * a scroll view capped at 64% of screen height, while expanded ones give content all spare height
 * in a window 86% of screen height. show() slides the panel up, and dismiss() slides it down
 * before closing, with closing guarding against repeats. An app-wide lifecycle callback,
 * registered between onStart and onStop, closes the dialog at once if its activity is destroyed.
 */
package ru.zenmenix.meshokvpn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HiveSheet extends Dialog {
    private final Activity activity;
    final LinearLayout panel;
    final LinearLayout content;
    final LinearLayout footer;
    private final boolean expanded;
    private boolean closing;
    /**
     * Calls the superclass dismiss directly, skipping the exit animation and the closing check.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity current, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity current) {
        }

        @Override
        public void onActivityResumed(Activity current) {
        }

        @Override
        public void onActivityPaused(Activity current) {
        }

        @Override
        public void onActivityStopped(Activity current) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity current, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity current) {
            // The callback hears about every activity in the app, so only the owner's destruction
            // counts.
            if (current == activity) {
                panel.animate().cancel();
                HiveSheet.super.dismiss();
            }
        }
    };

    HiveSheet(Activity activity, String title, String subtitle, boolean expanded) {
        super(activity);
        this.activity = activity;
        this.expanded = expanded;
        setOwnerActivity(activity);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = HiveUi.column(activity);
        panel.setBackground(HiveUi.material(activity, 28));
        panel.setPadding(dp(22), dp(10), dp(22), dp(18));
        View grip = new View(activity);
        grip.setBackground(HiveUi.round(activity, HiveTheme.MUTED, 3));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER;
        handleParams.bottomMargin = dp(18);
        panel.addView(grip, handleParams);
        LinearLayout top = HiveUi.row(activity);
        top.addView(HiveUi.text(activity, title, 23, HiveUi.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout close = new FrameLayout(activity);
        close.setContentDescription(activity.getString(R.string.close));
        close.setBackground(HiveUi.ripple(activity, HiveUi.round(activity, HiveTheme.RAISED, 16), 16));
        close.addView(
                HiveUi.icon(activity, R.drawable.hv_x, HiveUi.MUTED),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        HiveMotion.click(close, this::dismiss);
        // 44dp square touch target around a 20dp icon.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        closeParams.setMarginStart(dp(12));
        top.addView(close, closeParams);
        panel.addView(top, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (subtitle != null && !subtitle.isEmpty()) {
            HiveUi.gap(panel, 6);
            panel.addView(HiveUi.text(activity, subtitle, 13, HiveUi.MUTED, false));
        }
        HiveUi.gap(panel, 18);
        content = HiveUi.column(activity);
        // Zero height with weight 1 gives content all height left over in the 86%-tall window set
        // in show().
        if (expanded)
            panel.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        else {
            ScrollView scroll = new ScrollView(activity) {
                @Override
                protected void onMeasure(int width, int height) {
                    // Caps the scroll view at 64% of screen height, e.g. 1280px on a 2000px
                    // screen; AT_MOST lets shorter content keep its own height.
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                            (int) (getContext().getResources().getDisplayMetrics().heightPixels * .64f),
                            MeasureSpec.AT_MOST));
                }
            };
            scroll.setFillViewport(false);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(content);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        footer = HiveUi.column(activity);
        HiveUi.gap(panel, 14);
        panel.addView(footer, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(panel);
        Window window = getWindow();
        // A transparent window background lets the panel's rounded corners show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.58f);
        // The keyboard stays hidden when the sheet opens, and the window resizes when the keyboard
        // appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setNavigationBarColor(HiveUi.SURFACE);
        setCanceledOnTouchOutside(true);
    }

    int dp(float value) {
        return HiveUi.dp(activity, value);
    }

    boolean active() {
        // False during the exit animation as well as after the sheet closes or its activity is
        // destroyed.
        return isShowing() && !closing && !activity.isDestroyed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removed again in onStop, so a stopped sheet leaves no callback registered.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    @Override
    protected void onStop() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        super.onStop();
    }

    TextView primary(String label, Runnable action) {
        TextView button = HiveUi.button(activity, label, true, action);
        footer.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    @Override
    public void show() {
        super.show();
        // Width is the screen width capped at 600dp; height is 86% of the screen when expanded and
        // otherwise wraps the content.
        getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(600)),
                expanded
                        ? (int) (activity.getResources().getDisplayMetrics().heightPixels * .86f)
                        : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (HiveMotion.enabled(activity)) {
            // Entry animation starts 48dp low and transparent.
            panel.setTranslationY(dp(48));
            panel.setAlpha(0);
            panel.animate().translationY(0).alpha(1).setInterpolator(HiveMotion.EASE).setDuration(280).start();
        } else {
            // Clears what an earlier exit animation left, so a reshown sheet is visible.
            panel.setTranslationY(0);
            panel.setAlpha(1);
        }
    }

    @Override
    public void dismiss() {
        // Further dismiss calls during the exit animation are ignored.
        if (closing)
            return;
        // Closes at once when not showing, when motion is off, or when the activity is finishing.
        if (!isShowing() || !HiveMotion.enabled(activity) || activity.isFinishing()) {
            super.dismiss();
            return;
        }
        closing = true;
        // Cancels the entry animation so it cannot run against the exit.
        panel.animate().cancel();
        // The real dismissal runs in the end action; closing is reset there so the sheet can be
        // shown and dismissed again.
        panel.animate().alpha(0).translationY(dp(48)).setDuration(160).setInterpolator(HiveMotion.EASE).withEndAction(() -> {
            super.dismiss();
            closing = false;
        }).start();
    }
}
