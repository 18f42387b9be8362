/*
 * Paints a rounded panel as a vertical two-colour gradient with a tiled noise texture on top, and
 * adds either a soft accent glow (backdrop panels) or a thin diagonal-gradient border (other
 * panels). The constructor turns the corner radius from dp into pixels and scales the shared grain
 * shader by display density. Because the gradients use absolute coordinates, onBoundsChange
 * rebuilds them and the clip path, so it must run before draw produces anything. In "ultra" theme
 * mode a backdrop panel is drawn as a flat black rectangle instead.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.Random;

final class HiveSurface extends Drawable {
    /**
     * One noise bitmap is built when the class loads and is shared by every instance.
     */
    private static final Bitmap GRAIN = grain();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), texture = new Paint();
    private final RectF rect = new RectF(), inset = new RectF();
    private final Path clip = new Path();
    private final float radius, density;
    private final int top, bottom;
    private final boolean backdrop;
    private int alpha = 255;
    private Shader fill, stroke, light;

    HiveSurface(Context c, int radiusDp, int top, int bottom, boolean backdrop) {
        density = c.getResources().getDisplayMetrics().density;
        radius = radiusDp * density;
        this.top = top;
        this.bottom = bottom;
        this.backdrop = backdrop;

        // The local matrix scales by density, so each grain pixel covers one dp on any screen.
        BitmapShader b = new BitmapShader(GRAIN, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        m.setScale(density, density);
        b.setLocalMatrix(m);
        texture.setShader(b);
    }

    /**
     * Builds a 128x128 ARGB noise tile with a fixed seed, so the pattern is the same on every run.
     * Each pixel is pure white or pure black, with an alpha of 2 to 7 (2 + nextInt(6)), so the
     * tile only faintly darkens or lightens what lies beneath it.
     */
    static Bitmap grain() {
        int[] p = new int[128 * 128];
        Random r = new Random(7214L);
        for (int i = 0; i < p.length; i++)
            p[i] = ((2 + r.nextInt(6)) << 24) | (r.nextBoolean() ? 0xffffff : 0);
        return Bitmap.createBitmap(p, 128, 128, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns an unscaled repeating shader over the same tile; unlike the constructor's copy it
     * has no density matrix.
     */
    static Shader grainShader() {
        return new BitmapShader(GRAIN, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        inset.set(rect);
        // The 0.6dp inset keeps the 1dp border from draw mostly inside the bounds instead of being
        // cut off at the edge.
        inset.inset(0.6f * density, 0.6f * density);
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        float h = Math.max(1f, rect.height());
        fill = new LinearGradient(0, rect.top, 0, rect.bottom, top, bottom, Shader.TileMode.CLAMP);
        stroke = new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                new int[]{HiveTheme.alpha(HiveTheme.LINE, 90), HiveTheme.alpha(HiveTheme.LINE, 25),
                        HiveTheme.alpha(HiveTheme.LINE, 70)}, null, Shader.TileMode.CLAMP);
        // The glow is centred 80% across and 16% down, so on a 200x100 panel it sits at (160, 16)
        // with radius 170, fading from accent at alpha 13 to transparent.
        light = new RadialGradient(rect.left + rect.width() * 0.80f, rect.top + h * 0.16f,
                Math.max(1f, rect.width() * 0.85f),
                new int[]{HiveTheme.alpha(HiveTheme.ACCENT, 13), HiveTheme.alpha(HiveTheme.ACCENT, 0)},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas c) {
        // Stays blank until bounds have been set; the shaders are null before then.
        if (rect.isEmpty()) return;
        if (backdrop && HiveTheme.mode.equals("ultra")) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            paint.setAlpha(alpha);
            c.drawRect(rect, paint);
            return;
        }
        // The style is reset on each draw because the border pass leaves the shared paint in
        // STROKE mode.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(fill);
        paint.setAlpha(alpha);
        c.drawRoundRect(rect, radius, radius, paint);
        // The glow and grain are rectangles, so clipping to the rounded path keeps them out of the
        // corners.
        c.save();
        c.clipPath(clip);
        if (backdrop) {
            paint.setShader(light);
            c.drawRect(rect, paint);
        }
        // Backdrops get the grain at half the current alpha.
        texture.setAlpha(backdrop ? alpha / 2 : alpha);
        c.drawRect(rect, texture);
        c.restore();
        if (!backdrop) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setShader(stroke);
            c.drawRoundRect(inset, radius, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        texture.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline follows the same rounded shape and fades with alpha, so view shadows match
        // what is drawn.
        outline.setRoundRect(getBounds(), radius);
        outline.setAlpha(alpha / 255f);
    }
}
