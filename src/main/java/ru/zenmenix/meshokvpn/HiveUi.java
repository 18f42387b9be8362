/*
 * Factory helpers build themed views and drawables: text, buttons, inputs, icons, layouts and
 * spacers, plus two custom-drawn controls, a switch and a checkbox. Colours come partly from
 * HiveTheme directly and partly from static copies held here, which match the theme only after
 * applyTheme is called following a HiveTheme change. All sizes are given in dp and turned into
 * pixels through dp, so every helper needs a Context to read the display density.
 */
package ru.zenmenix.meshokvpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class HiveUi {
    /**
     * These copies are taken once when the class loads; later theme changes are not seen until
     * applyTheme runs.
     */
    static int BG = HiveTheme.BG;
    static int SURFACE = HiveTheme.SURFACE;
    static int INK = HiveTheme.INK;
    static int MUTED = HiveTheme.MUTED;
    static int LINE = HiveTheme.LINE;
    static int ACCENT = HiveTheme.ACCENT;

    static void applyTheme() {
        BG = HiveTheme.BG;
        SURFACE = HiveTheme.SURFACE;
        INK = HiveTheme.INK;
        MUTED = HiveTheme.MUTED;
        LINE = HiveTheme.LINE;
        ACCENT = HiveTheme.ACCENT;
    }

    /**
     * Rounds to the nearest pixel, e.g. 17dp at density 2.75 is 46.75 and becomes 47px.
     */
    static int dp(Context c, float v) {
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }

    /**
     * The radius is in dp and is converted here, so callers pass the same number HiveSurface
     * takes.
     */
    static GradientDrawable round(Context c, int fill, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /**
     * Brand surfaces use the fixed accent gradient and others use the raised-to-surface gradient,
     * both as 17dp non-backdrop panels inside a ripple of the same radius.
     */
    static Drawable surface(Context c, boolean brand) {
        Drawable content = new HiveSurface(c, 17, brand ? HiveTheme.ACCENT_TOP : HiveTheme.RAISED,
                brand ? HiveTheme.ACCENT_BOTTOM : HiveTheme.SURFACE, false);
        return ripple(c, content, 17);
    }

    static Drawable material(Context c, int radius) {
        // GlassSurface is used only when it reports itself enabled and the context is a
        // MainActivity whose root is not null; otherwise a plain HiveSurface is returned.
        LinearLayout root = c instanceof MainActivity ? ((MainActivity) c).root : null;
        return GlassSurface.enabled(c) && root != null ? new GlassSurface(c, radius, root)
                : new HiveSurface(c, radius, HiveTheme.RAISED, HiveTheme.SURFACE, false);
    }

    static Drawable ripple(Context c, Drawable content, int radius) {
        // The ripple is tinted with the accent at alpha 85 while focused and at alpha 48
        // otherwise.
        ColorStateList focus = new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{HiveTheme.alpha(HiveTheme.ACCENT, 85), HiveTheme.alpha(HiveTheme.ACCENT, 48)});
        // The opaque white rounded mask only limits the ripple to the corner shape; its colour is
        // never seen.
        return new RippleDrawable(focus, content, round(c, 0xffffffff, radius));
    }

    static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The single-argument setTextSize treats the value as sp.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setLineSpacing(dp(c, 2), 1);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * Active buttons get the accent gradient, ON_ACCENT text and 3dp elevation; inactive ones get
     * the plain surface, INK text and 1dp. The 52dp minimum height sets the touch target whatever
     * the text size.
     */
    static TextView button(Context c, String s, boolean active, Runnable action) {
        TextView b = text(c, s, 15, active ? HiveTheme.ON_ACCENT : INK, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        b.setMinHeight(dp(c, 52));
        b.setBackground(surface(c, active));
        b.setElevation(dp(c, active ? 3 : 1));
        HiveMotion.click(b, action);
        return b;
    }

    static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setSingleLine(true);
        e.setTextSize(15);
        e.setTextColor(INK);
        e.setHintTextColor(MUTED);
        e.setHint(hint);
        e.setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15));
        GradientDrawable d = round(c, HiveTheme.INPUT, 15);
        d.setStroke(dp(c, 1), LINE);
        e.setBackground(d);
        e.setSelectAllOnFocus(false);
        return e;
    }

    static ImageView icon(Context c, int resource, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(resource);
        v.setImageTintList(ColorStateList.valueOf(color));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return v;
    }

    static LinearLayout column(Context c) {
        // Both layout helpers return GlassLayout instances; row keeps the default horizontal
        // orientation and only centres children vertically.
        LinearLayout l = new GlassLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new GlassLayout(c);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Adds an empty view 1px wide and dp tall, so it makes vertical space in a column but only a
     * 1px step in a row.
     */
    static void gap(LinearLayout parent, int dp) {
        View v = new View(parent.getContext());
        parent.addView(v, new LinearLayout.LayoutParams(1, dp(parent.getContext(), dp)));
    }

    /**
     * A custom switch whose thumb position runs from 0 (off) to 1 (on) and is animated separately
     * from the checked flag, so the track colour changes at once while the thumb slides.
     */
    static final class Toggle extends View implements Checkable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private boolean checked;
        private float position;
        private ValueAnimator animator;
        private Consumer<Boolean> listener;

        Toggle(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            HiveMotion.press(this);
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        public void setChecked(boolean value) {
            // Returning early on an unchanged value avoids restarting the animation and redrawing
            // for nothing.
            if (checked == value) return;
            checked = value;
            if (animator != null) animator.cancel();
            if (HiveMotion.enabled(getContext()) && isAttachedToWindow()) {
                // The animation starts from the current position, so reversing mid-slide carries
                // on from where the thumb is instead of jumping to an end.
                animator = ValueAnimator.ofFloat(position, value ? 1f : 0f);
                animator.setDuration(180);
                animator.setInterpolator(HiveMotion.EASE);
                animator.addUpdateListener(anim -> {
                    position = (float) anim.getAnimatedValue();
                    invalidate();
                });
                animator.start();
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            } else {
                position = value ? 1f : 0f;
                invalidate();
            }
        }

        /**
         * The listener is called only from performClick, so calling setChecked in code does not
         * notify it.
         */
        void onChange(Consumer<Boolean> listener) {
            this.listener = listener;
        }

        @Override
        public boolean performClick() {
            // A disabled toggle ignores clicks and reports them as unhandled.
            if (!isEnabled()) return false;
            toggle();
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            super.performClick();
            // The listener receives the state after the toggle, i.e. the new value.
            if (listener != null) listener.accept(checked);
            return true;
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Asks for 58x48dp by default, while resolveSize still respects exact or at-most
            // limits from the parent.
            setMeasuredDimension(resolveSize(dp(getContext(), 58), w),
                    resolveSize(dp(getContext(), 48), h));
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reporting the Switch class name makes accessibility services announce the view as a
            // switch.
            info.setClassName("android.widget.Switch");
            info.setCheckable(true);
            info.setChecked(checked);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            canvas.save();
            // Centres a 48x28dp track, and the scale lets all later coordinates be written in dp.
            canvas.translate((getWidth() - 48f * density) / 2f, (getHeight() - 28f * density) / 2f);
            canvas.scale(density, density);
            paint.setColor(checked ? ACCENT : HiveTheme.LINE);
            canvas.drawRoundRect(0, 0, 48, 28, 14, 14, paint);
            paint.setColor(checked ? HiveTheme.ON_ACCENT : HiveTheme.INK);
            // The thumb centre moves from x=14 to x=34 as position goes 0 to 1; at 0.5 it sits at
            // 24, the middle of the track.
            canvas.drawCircle(14 + position * 20, 14, 10, paint);
            if (isFocused()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f);
                paint.setColor(INK);
                // The focus ring sits 3dp outside the track with a radius 3 larger, so its curve
                // runs parallel to the track's.
                canvas.drawRoundRect(-3, -3, 51, 31, 17, 17, paint);
                // Resetting to FILL matters because the same paint fills the track on the next
                // draw.
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling stops a running animation from invalidating a view that is no longer on
            // screen.
            if (animator != null) animator.cancel();
            super.onDetachedFromWindow();
        }
    }

    /**
     * A 24dp checkbox drawn in code and hidden from accessibility, so the state must be announced
     * by a surrounding view.
     */
    static final class Check extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        /**
         * Setting this field directly does not redraw; selected(boolean) also invalidates.
         */
        boolean selected;

        Check(Context c) {
            this(c, false);
        }

        Check(Context c, boolean selected) {
            super(c);
            this.selected = selected;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The check mark is built once in the 24-unit box space that onDraw scales to dp.
            path.moveTo(7, 12);
            path.lineTo(11, 16);
            path.lineTo(18, 8);
        }

        void selected(boolean value) {
            selected = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.translate((getWidth() - 24f * density) / 2f, (getHeight() - 24f * density) / 2f);
            canvas.scale(density, density);
            paint.setStyle(Paint.Style.FILL);
            // The box is filled and then stroked with the same shape, so when selected the accent
            // border merges with the accent fill.
            paint.setColor(selected ? ACCENT : HiveTheme.SURFACE);
            canvas.drawRoundRect(1, 1, 23, 23, 8, 8, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(selected ? ACCENT : HiveTheme.MUTED);
            canvas.drawRoundRect(1, 1, 23, 23, 8, 8, paint);
            // Round caps and joins are set only here, so the border above uses the paint's
            // existing cap settings until the first selected draw.
            if (selected) {
                paint.setColor(HiveTheme.ON_ACCENT);
                paint.setStrokeWidth(2.4f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }
}
