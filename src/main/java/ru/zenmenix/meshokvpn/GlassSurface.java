/*
 * Draws a frosted-glass panel. A downscaled copy of the scene view's pixels under the host view is
 * blurred, warped near the edges and drawn inside a rounded clip. A tint gradient goes over it and
 * a gradient rim stroke goes around it. draw() works out the drawable's offset inside the scene
 * and posts capture() to the scene's queue, one at a time; once a bitmap exists, it recaptures
 * only after a move and more than 100 ms since the last capture. The static captureTarget is set
 * only while capture() draws the scene, so the nested draw() calls schedule nothing. Until a
 * bitmap exists, or whenever glass is turned off, a HiveSurface is drawn instead.
 */
package ru.zenmenix.meshokvpn;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

final class GlassSurface extends Drawable {
    private final Context context;
    private final View scene;
    private final HiveSurface fallback;
    /**
     * Bitmap filtering matters because the glass bitmap is about a third of the drawn size and is
     * stretched back up in draw().
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private final RectF edge = new RectF();
    /**
     * Reused buffers for getLocationOnScreen, so draw() allocates no arrays for it.
     */
    private final int[] targetPosition = new int[2];
    private final int[] scenePosition = new int[2];
    private final float density;
    private final float radius;
    /**
     * sampled holds the raw scene copy and glass the finished image; pixels, scratch and refracted
     * are same-sized working arrays, all reallocated together in capture() when the sample size
     * changes.
     */
    private Bitmap sampled;
    private Bitmap glass;
    private int[] pixels;
    private int[] scratch;
    private int[] refracted;
    private Shader tint;
    private Shader rim;
    /**
     * Sentinel value, so the first position seen after a bounds change counts as a move.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY;
    private int alpha = 255;
    private long capturedAt;
    private boolean capturePending;
    /**
     * Non-null only during capture()'s scene.draw call, where it holds the host view the capture
     * is for.
     */
    static View captureTarget;

    GlassSurface(Context context, int radiusDp, View scene) {
        this.context = context;
        this.scene = scene;
        density = context.getResources().getDisplayMetrics().density;
        radius = radiusDp * density;
        fallback = new HiveSurface(context, radiusDp, HiveTheme.RAISED, HiveTheme.SURFACE, false);
    }

    /**
     * A stored glass setting wins; with none stored it defaults to on, except on low-RAM devices,
     * and a missing ActivityManager counts as not low-RAM.
     */
    static boolean preference(Context context) {
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        return VpnSettings.prefs(context).getBoolean("glass", activity == null || !activity.isLowRamDevice());
    }

    /**
     * Checked on every draw, so turning on battery saver switches to the fallback at the next
     * redraw.
     */
    static boolean enabled(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return preference(context) && (power == null || !power.isPowerSaveMode());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        edge.set(rect);
        // The rim stroke is centred on this inset rectangle, so at its normal 1dp width
        // (half-width .5dp) it stays inside the bounds.
        edge.inset(.65f * density, .65f * density);
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        fallback.setBounds(bounds);
        // Math.max keeps the gradient's two points apart when the bounds have zero height; the
        // tint runs top to bottom from alpha 85 to 136.
        tint = new LinearGradient(0, bounds.top, 0, Math.max(bounds.top + 1, bounds.bottom),
                new int[]{HiveTheme.alpha(HiveTheme.SURFACE, 85), HiveTheme.alpha(HiveTheme.SURFACE, 136)},
                null, Shader.TileMode.CLAMP);
        // Diagonal rim from top-left to bottom-right: strong at the corner, faint at 55%, then
        // stronger again.
        rim = new LinearGradient(bounds.left, bounds.top, bounds.right, Math.max(bounds.top + 1, bounds.bottom),
                new int[]{HiveTheme.alpha(HiveTheme.SURFACE, 162), HiveTheme.alpha(HiveTheme.SURFACE, 32),
                        HiveTheme.alpha(HiveTheme.SURFACE, 128)}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP);
        // Forces a fresh capture at the new size; draw() shows the fallback until it arrives.
        sampled = glass = null;
        lastX = Integer.MIN_VALUE;
    }

    /**
     * Follows up to four Drawable callbacks, as when this drawable is wrapped by others, to reach
     * the host View, and returns null if none is found.
     */
    private View target() {
        Callback callback = getCallback();
        for (int index = 0; index < 4 && callback instanceof Drawable; index++)
            callback = ((Drawable) callback).getCallback();
        return callback instanceof View view ? view : null;
    }

    private void capture(View target, int x, int y) {
        if (scene == null || scene.getWidth() == 0 || rect.isEmpty())
            return;
        // Samples at a third of the drawn size, capped at 160x220; e.g. bounds 360x900 give
        // 120x220 (300 is capped), so the scale can differ per axis.
        int width = Math.max(1, Math.min(160, (int) (rect.width() / 3)));
        int height = Math.max(1, Math.min(220, (int) (rect.height() / 3)));
        if (sampled == null || sampled.getWidth() != width || sampled.getHeight() != height) {
            sampled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            glass = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
            scratch = new int[pixels.length];
            refracted = new int[pixels.length];
        }
        // Fills with the background colour so transparent parts of the scene do not sample as
        // transparent.
        sampled.eraseColor(HiveUi.BG);
        Canvas canvas = new Canvas(sampled);
        // Scale then translate maps scene point (x, y) to the bitmap's origin, so the drawable's
        // area fills the whole bitmap.
        canvas.scale(width / rect.width(), height / rect.height());
        canvas.translate(-x, -y);
        captureTarget = target;
        // finally clears captureTarget even if the scene throws, so later draws can still schedule
        // captures.
        try {
            scene.draw(canvas);
        } finally {
            captureTarget = null;
        }
        sampled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each call is a horizontal then vertical 9-tap box blur; the second call reads the
        // first's result from scratch and leaves the final image in pixels.
        blur(pixels, scratch, width, height, 4);
        blur(scratch, pixels, width, height, 4);
        float centerX = width * .5f;
        float centerY = height * .5f;
        // Within 9 samples of a border, each pixel reads from a point pulled toward the centre,
        // with a strength of 5 at the border falling quadratically to 0 at the band's edge (the
        // falloff here is that factor). E.g. width 120, column 0: offset (60-0)/120*5 = 2.5,
        // which rounds to 3, so the border shows the pixel three columns in.
        int band = 9;
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++) {
                float falloff = Math.max(0, 1 - Math.min(Math.min(column, width - 1 - column),
                        Math.min(row, height - 1 - row)) / (float) band);
                float strength = falloff * falloff * 5;
                float pixelX = column + (centerX - column) / Math.max(1, width) * strength;
                float pixelY = row + (centerY - row) / Math.max(1, height) * strength;
                refracted[row * width + column] = pixels[Math.max(0, Math.min(height - 1, Math.round(pixelY))) * width
                        + Math.max(0, Math.min(width - 1, Math.round(pixelX)))];
            }
        glass.setPixels(refracted, 0, width, 0, 0, width, height);
        lastX = x;
        lastY = y;
        capturedAt = SystemClock.uptimeMillis();
    }

    /**
     * Separable box blur with a sliding sum over 2*radius+1 samples, repeating the border pixel
     * past the edges. The output is opaque because alpha is dropped. from and to must each hold
     * width*height values, and from is overwritten with the horizontal pass.
     */
    static void blur(int[] from, int[] to, int width, int height, int radius) {
        int divisor = radius * 2 + 1;
        for (int row = 0; row < height; row++) {
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int index = -radius; index <= radius; index++) {
                // Seeds the window for column 0; the clamped indices count the first pixel
                // radius+1 times.
                int pixel = from[row * width + Math.max(0, Math.min(width - 1, index))];
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
            for (int column = 0; column < width; column++) {
                to[row * width + column] = Color.rgb(red / divisor, green / divisor, blue / divisor);
                // Slides the window by dropping column-radius and adding column+radius+1, both
                // clamped the same way as the seeding.
                int outgoing = from[row * width + Math.max(0, column - radius)];
                int incoming = from[row * width + Math.min(width - 1, column + radius + 1)];
                red += Color.red(incoming) - Color.red(outgoing);
                green += Color.green(incoming) - Color.green(outgoing);
                blue += Color.blue(incoming) - Color.blue(outgoing);
            }
        }
        // The horizontal result becomes the input of the vertical pass, which writes back into to.
        System.arraycopy(to, 0, from, 0, from.length);
        for (int column = 0; column < width; column++) {
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int index = -radius; index <= radius; index++) {
                int pixel = from[Math.max(0, Math.min(height - 1, index)) * width + column];
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
            for (int row = 0; row < height; row++) {
                to[row * width + column] = Color.rgb(red / divisor, green / divisor, blue / divisor);
                int outgoing = from[Math.max(0, row - radius) * width + column];
                int incoming = from[Math.min(height - 1, row + radius + 1) * width + column];
                red += Color.red(incoming) - Color.red(outgoing);
                green += Color.green(incoming) - Color.green(outgoing);
                blue += Color.blue(incoming) - Color.blue(outgoing);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enabled(context)) {
            fallback.draw(canvas);
            return;
        }
        View target = target();
        // No capture is scheduled while one is drawing the scene, which itself runs this draw().
        if (captureTarget == null && target != null && scene != null) {
            target.getLocationOnScreen(targetPosition);
            scene.getLocationOnScreen(scenePosition);
            // The drawable's top-left in scene coordinates: the host view's offset from the scene
            // plus the bounds offset.
            int x = targetPosition[0] - scenePosition[0] + getBounds().left;
            int y = targetPosition[1] - scenePosition[1] + getBounds().top;
            // && binds before ||: capture when there is no bitmap yet, or when the position
            // changed and more than 100 ms passed since the last capture, so a moving panel
            // recaptures at most about ten times a second.
            if (!capturePending && (glass == null || (x != lastX || y != lastY)
                    && SystemClock.uptimeMillis() - capturedAt > 100)) {
                capturePending = true;
                // Posting moves scene.draw out of the current draw pass; the flag clears even if
                // the run is skipped, and the x and y used are those seen when posting.
                scene.post(() -> {
                    capturePending = false;
                    if (captureTarget == null && scene.getWidth() > 0) {
                        capture(target, x, y);
                        invalidateSelf();
                    }
                });
            }
        }
        if (glass == null) {
            fallback.draw(canvas);
            return;
        }
        // The bitmap and tint are clipped to the rounded rectangle; the rim is drawn after
        // restore, so its stroke is not clipped.
        canvas.save();
        canvas.clipPath(clip);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // This paint alpha also applies to the tint and rim shader draws below.
        paint.setAlpha(alpha);
        canvas.drawBitmap(glass, null, rect, paint);
        paint.setShader(tint);
        canvas.drawRect(rect, paint);
        canvas.restore();
        paint.setShader(rim);
        paint.setStyle(Paint.Style.STROKE);
        // Thicker rim while pressed; onStateChange triggers the redraw when this changes.
        paint.setStrokeWidth(density * (isPressed() ? 1.4f : 1f));
        canvas.drawRoundRect(edge, radius, radius, paint);
    }

    private boolean isPressed() {
        for (int state : getState())
            if (state == android.R.attr.state_pressed)
                return true;
        return false;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Invalidating and returning true makes state changes such as a press redraw the rim.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        fallback.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        fallback.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline follows the rounded shape and the current alpha.
        outline.setRoundRect(getBounds(), radius);
        outline.setAlpha(alpha / 255f);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Needed so the host view passes its pressed state down to this drawable.
        return true;
    }

}
