/*
 * Shared touch and entry animations. press() shrinks a view to 97% on touch-down and scales it
 * back with a slight overshoot on release, cancel or a drag outside. click() adds that plus haptic
 * feedback before running an action, and enter() fades and slides a view in. The animations are
 * skipped when enabled() finds animators off, a zero animator duration scale or battery saver on.
 */
package ru.zenmenix.meshokvpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

final class HiveMotion {
    /**
     * Shared easing curve, also used by HiveSheet.
     */
    static final PathInterpolator EASE = new PathInterpolator(.2f, 0, 0, 1);

    static boolean enabled(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return ValueAnimator.areAnimatorsEnabled()
                && Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0
                && (power == null || !power.isPowerSaveMode());
    }

    static void press(View view) {
        // press() sets no listener on a HoneyView.
        if (view instanceof HoneyView)
            return;
        view.setOnTouchListener((current, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && current.isEnabled())
                scale(current, .97f, 100);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getY() < 0
                            || event.getX() > current.getWidth() || event.getY() > current.getHeight()))
                scale(current, 1, 220);
            // Returning false leaves the touch to the view's own handling, so clicks still fire.
            return false;
        });
    }

    static void click(View view, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        press(view);
        view.setOnClickListener(current -> {
            current.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
        });
    }

    private static void scale(View view, float value, long duration) {
        // Cancels any running scale first so a release can interrupt the press animation; with
        // motion off the view snaps back to full size.
        view.animate().cancel();
        if (!enabled(view.getContext())) {
            view.setScaleX(1);
            view.setScaleY(1);
            return;
        }
        // Overshoot is used only when returning to full size.
        view.animate().scaleX(value).scaleY(value).setDuration(duration)
                .setInterpolator(value == 1 ? new OvershootInterpolator(.6f) : EASE).start();
    }

    static void enter(View view, boolean horizontal, int order) {
        if (!enabled(view.getContext()))
            return;
        // An 18dp offset; horizontal entries multiply it by order so later items start further
        // out, while vertical ones all start 18dp below.
        float distance = view.getResources().getDisplayMetrics().density * 18;
        view.setAlpha(0);
        if (horizontal)
            view.setTranslationX(distance * order);
        else
            view.setTranslationY(distance);
        view.animate().alpha(1).translationX(0).translationY(0).setDuration(280).setInterpolator(EASE).start();
    }
}
