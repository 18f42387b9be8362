/*
 * Draws the tunnel's tappable hexagonal control, whose liquid fill, glow, label and travelling
 * perimeter segment follow the state pushed in through state(). state() masks the flags with the
 * blocked case, feeds them to a ConnectionMotion, and records when the label text changes. onDraw
 * reads fill, arrival and recoil from that motion at the injected clock's time and paints every
 * layer in a 268x300 design space scaled to the view. Frames keep coming only while motion() is
 * true, which needs resume(true), a shown view and HiveMotion enabled. Presses drive a separate
 * ValueAnimator, and draw() short-circuits when GlassSurface is capturing this view.
 */
package ru.zenmenix.meshokvpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.OvershootInterpolator;

import java.util.function.LongSupplier;

/** The main tunnel control: a glistening tactile honeycomb with fluid connection motion. */
final class HoneyView extends View {
    /**
     * Shared by every drawing step; color() and stroke() reset its shader, style and alpha, so
     * each layer starts from one of them before adding a shader or alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * hex is built once in the constructor; liquid, surface and trail are reset and rebuilt on
     * every frame that needs them.
     */
    private final Path hex = new Path(), liquid = new Path(),
        surface = new Path(), trail = new Path();
    /**
     * Receives the x,y from getPosTan for the dot at the leading end of the connecting trail.
     */
    private final float[] point = new float[2];
    private final RectF bitmapBounds = new RectF();
    /**
     * A 40x40 square centred on (134,138) in design space, holding the power-symbol arc.
     */
    private final RectF powerBounds = new RectF(114f, 118f, 154f, 158f);
    private final Matrix glowMatrix = new Matrix();
    /**
     * Gradient coordinates are in design space (the hexagon spans about x 18..250, y 13..286), so
     * they line up with the cell once the canvas is scaled.
     */
    private final Shader honey = new LinearGradient(0, 15, 0, 290, HiveTheme.ACCENT_TOP,
        HiveTheme.ACCENT_BOTTOM, Shader.TileMode.CLAMP);
    private final Shader waiting = new LinearGradient(0, 15, 0, 290, 0xFFF3CF78, 0xFFD9A441,
        Shader.TileMode.CLAMP);
    private final Shader face = new LinearGradient(0, 15, 268, 280, HiveTheme.RAISED,
        HiveTheme.SURFACE, Shader.TileMode.CLAMP);
    private final Shader bevel = new LinearGradient(45, 20, 235, 270,
        new int[]{HiveTheme.MUTED, HiveTheme.RAISED, HiveTheme.INPUT},
        new float[]{0, .45f, 1}, Shader.TileMode.CLAMP);
    private final Shader edgeLight = new LinearGradient(20, 20, 230, 280,
        new int[]{0x90F6DCA7, 0x0877664C, 0x600B0907}, null, Shader.TileMode.CLAMP);
    private final Shader grain = HiveSurface.grainShader();
    private final Shader faceLight = new RadialGradient(90, 65, 240,
        new int[]{0x26FFF1CF, 0x00FFF1CF}, null, Shader.TileMode.CLAMP);

    /**
     * Centred at the origin with radius 164; each frame glowMatrix moves it to the view centre,
     * where a circle of the same radius is drawn.
     */
    private final Shader glow = new RadialGradient(0, 0, 164,
        new int[]{HiveTheme.alpha(HiveTheme.ACCENT, 88),
            HiveTheme.alpha(HiveTheme.ACCENT, 34),
            HiveTheme.alpha(HiveTheme.ACCENT, 0)},
        new float[]{0, .56f, 1}, Shader.TileMode.CLAMP);
    private final Bitmap mesh;
    private final GlassSurface lens;
    private final ConnectionMotion movement = new ConnectionMotion();
    /**
     * Every timing calculation reads this source, so fills, waves and label fades all share one
     * notion of now.
     */
    private final LongSupplier clock;
    private final PathMeasure perimeter;
    /**
     * connected and running hold the values after masking by blocked; resumed is set only by
     * resume().
     */
    private boolean connected, running, resumed;
    /**
     * Press depth, normally 0..1; the release overshoot can briefly carry it past 0.
     */
    private float press;
    private ValueAnimator pressing;
    private String label = "";
    private String previousLabel = "";
    /**
     * Time of the last label change; it drives the 240 ms label crossfade, the 1400 ms sweep and
     * ring, and 250 ms of extra frames.
     */
    private long labelChanged;

    HoneyView(Context context) { this(context, SystemClock::elapsedRealtime); }

    /**
     * Takes the clock as a parameter so that all time-based drawing follows the supplied source
     * instead of elapsedRealtime.
     */
    HoneyView(Context context, LongSupplier clock) {
        super(context);
        // Tint the mesh's opaque pixels with the line color; the paint alpha controls visibility.
        meshPaint.setColorFilter(new PorterDuffColorFilter(
            HiveTheme.LINE, PorterDuff.Mode.SRC_IN));
        meshPaint.setAlpha(85);
        this.clock = clock;
        mesh = BitmapFactory.decodeResource(
            getResources(), R.drawable.honey_mesh);
        setFocusable(true);
        setClickable(true);
        // The lens receives the activity's root view only when the context is a MainActivity, and
        // null otherwise.
        lens = new GlassSurface(context, 0, context instanceof MainActivity
            ? ((MainActivity) context).root : null);
        lens.setCallback(this);
        // Rounded hexagon in a 268x300 design space.
        hex.moveTo(114, 25);
        hex.quadTo(134, 13, 154, 25);
        hex.lineTo(226, 66);
        hex.quadTo(250, 80, 250, 107);
        hex.lineTo(250, 193);
        hex.quadTo(250, 218, 228, 231);
        hex.lineTo(154, 274);
        hex.quadTo(134, 286, 114, 274);
        hex.lineTo(42, 232);
        hex.quadTo(18, 218, 18, 193);
        hex.lineTo(18, 107);
        hex.quadTo(18, 82, 42, 68);
        hex.close();
        // Measured once with forceClosed true, so distances run around the whole outline and the
        // trail can wrap past the start point.
        perimeter = new PathMeasure(hex, true);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports the view as a Button to accessibility services.
        info.setClassName("android.widget.Button");
    }

    private boolean motion() {
        return resumed && isShown() && HiveMotion.enabled(getContext());
    }

    void state(boolean connected, boolean running) {
        state(connected, running, false);
    }

    /**
     * blocked masks both flags, so the cell empties and reads disconnecting. The label's
     * precedence is blocked, then connected, then running, then idle.
     */
    void state(boolean connected, boolean running, boolean blocked) {
        long now = clock.getAsLong();
        boolean moveAllowed = motion();
        boolean arrival = movement.update(connected && !blocked, running && !blocked,
            now, moveAllowed);
        this.connected = connected && !blocked;
        this.running = running && !blocked;
        String next = getContext().getString(blocked
            ? R.string.disconnecting : this.connected
            ? R.string.disconnect : this.running ? R.string.connecting : R.string.connect);
        if (!next.equals(label)) {
            boolean first = label.isEmpty();
            previousLabel = label;
            label = next;
            // The first label is backdated by 240 ms so it is fully shown at once: with now=1000,
            // labelChanged=760 and (1000-760)/240=1, there is no fade-in.
            labelChanged = first ? now - 240 : now;
        }
        // Uses the unmasked running flag, so a running but unconnected tunnel announces the
        // disconnect string while the drawn label reads connecting.
        setContentDescription(getContext().getString(blocked ? R.string.disconnecting
            : running ? R.string.disconnect : R.string.connect));
        // Fires only when movement.update reports an arrival and motion is allowed; CONFIRM needs
        // API 30, older devices get VIRTUAL_KEY.
        if (arrival && moveAllowed) {
            performHapticFeedback(Build.VERSION.SDK_INT >= 30
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
        }
        invalidate();
    }

    /**
     * Pausing cancels any press animation and zeroes press; motion() then turns false, so the next
     * onDraw settles the fill instead of animating it.
     */
    void resume(boolean active) {
        resumed = active;
        if (!active) {
            if (pressing != null) pressing.cancel();
            press = 0;
        }
        invalidate();
    }

    @Override public void setPressed(boolean pressed) {
        // Without the change check, repeated calls with the same value would restart the animator
        // and cause a jump.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (!changed) return;
        if (pressing != null) pressing.cancel();
        if (!HiveMotion.enabled(getContext())) { press = 0; invalidate(); return; }
        // Starting from the current press makes a reversal mid-animation continuous. The press
        // takes 110 ms eased, and the release takes 420 ms with an overshoot, so the cell springs
        // slightly past rest.
        pressing = ValueAnimator.ofFloat(press, pressed ? 1f : 0f);
        pressing.setDuration(pressed ? 110 : 420);
        pressing.setInterpolator(pressed ? HiveMotion.EASE : new OvershootInterpolator(.9f));
        pressing.addUpdateListener(a -> { press = (float) a.getAnimatedValue(); invalidate(); });
        pressing.start();
    }

    /**
     * Cancelling stops update callbacks from invalidating a detached view.
     */
    @Override protected void onDetachedFromWindow() {
        if (pressing != null) pressing.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Resets the shader and style; color(-1) gives an opaque white base so a shader set afterwards
     * shows at full strength until setAlpha changes it.
     */
    private void color(int value) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(value);
        paint.setAlpha(Color.alpha(value));
    }

    private void stroke(int value, float width) {
        color(value);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    /**
     * Interpolates each RGB channel and drops alpha, so the result is opaque. For example,
     * blend(0x000000, 0xFFFFFF, .5) gives 127 per channel, because 127.5 truncates.
     */
    private static int blend(int start, int end, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        return Color.rgb((int) (Color.red(start) + (Color.red(end) - Color.red(start)) * t),
            (int) (Color.green(start) + (Color.green(end) - Color.green(start)) * t),
            (int) (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * t));
    }

    @Override public void draw(Canvas canvas) {
        // GlassSurface samples this view during its own draw. Returning at the view
        // boundary prevents infinite recursion; it captures only the mesh plate.
        if (GlassSurface.captureTarget == this) {
            color(-1);
            paint.setAlpha(155);
            // The canvas here is unscaled, so the mesh bounds are in pixels, unlike the dp bounds
            // used in onDraw.
            bitmapBounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mesh, null, bitmapBounds, meshPaint);
            return;
        }
        super.draw(canvas);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = clock.getAsLong();
        boolean moveAllowed = motion();
        // Settling when motion is off makes the fill jump to its end state instead of animating.
        if (!moveAllowed) movement.settle(now);
        float fill = movement.fill(now);
        float arrival = moveAllowed ? movement.arrival(now) : 0f;
        // Slow idle breath while connected.
        float idle = moveAllowed && connected
            ? (float) Math.sin(now / 2100.0) : 0f;
        // The halo saturates early: 1.2*fill reaches 1 at a fill of about 0.83.
        float halo = Math.min(1f, fill * 1.2f);

        float density = getResources().getDisplayMetrics().density;
        float viewWidth = getWidth() / density, viewHeight = getHeight() / density;
        canvas.save();
        // From here on, coordinates are in dp.
        canvas.scale(density, density);
        // A soft background-mesh plate lends depth without stealing the focal point.
        color(-1);
        paint.setAlpha(155);
        bitmapBounds.set(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(mesh, null, bitmapBounds, meshPaint);

        // Narrow views (380 dp or less) get a 226 dp cell, scale 226/268≈0.843 and height≈253. For
        // example, a 360x400 dp view puts the origin at (67, 73.5).
        float hexWidth = viewWidth <= 380 ? 226f : 244f;
        float hexScale = hexWidth / 268f;
        float hexHeight = hexScale * 300f;
        float originScreenX = (viewWidth - hexWidth) / 2f;
        float originScreenY = (viewHeight - hexHeight) / 2f;
        // The lens bounds are in pixels and cover exactly the hexagon's 268x300 box on screen.
        lens.setBounds(Math.round(originScreenX * density),
            Math.round(originScreenY * density),
            Math.round((originScreenX + hexScale * 268f) * density),
            Math.round((originScreenY + hexHeight) * density));
        color(-1); paint.setShader(glow); glowMatrix.setTranslate(viewWidth / 2f, viewHeight / 2f); glow.setLocalMatrix(glowMatrix);
        // A full fill with no arrival gives .75*255≈191 alpha; arrival and the positive half of
        // the idle breath add a little on top, capped at 255.
        paint.setAlpha((int)(Math.min(1f, .75f * halo + .25f * arrival
            + Math.max(0, idle) * .035f) * 255));
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, 164, paint);

        canvas.save();
        canvas.translate(originScreenX, originScreenY);
        canvas.scale(hexScale, hexScale);
        // Pressing sinks and shrinks the cell; arrival and recoil add a small pulse.
        float tactile = 1f - press * .045f + 0.023f * arrival - movement.recoil(now) * .012f;
        // Scaling is about (134,150), the design centre, so the cell shrinks in place.
        canvas.translate(0, press * 3f); canvas.scale(tactile, tactile, 134, 150);
        // The outer translate sinks the cell by press*3, and this shadow subtracts the same
        // amount, so both shadow layers stay put while the cell moves toward them.
        canvas.save(); canvas.translate(0, 10 - press * 3); canvas.scale(1.035f,1.035f,134,150); color(0x18100C08); canvas.drawPath(hex, paint); canvas.scale(.98f,.98f,134,150); color(0x30100C08); canvas.drawPath(hex, paint); canvas.restore();
        // A solid line-colored copy offset 6 units down forms the cell's side wall.
        color(HiveTheme.LINE); canvas.save(); canvas.translate(0, 6 - press * 3); canvas.drawPath(hex, paint); canvas.restore();

        // Beveled translucent face gives it dimensional presence even in flat mode.
        color(-1); paint.setShader(bevel); canvas.drawPath(hex, paint);
        // The face is inset about 4% so the bevel shows as a rim around it.
        canvas.save(); canvas.scale(.958f,.964f,134,150);
        // Glass mode draws the lens under a translucent face; otherwise the face is opaque.
        if (GlassSurface.enabled(getContext())) {
            canvas.save(); canvas.clipPath(hex);
            // Maps the lens's pixel bounds onto the 268x300 design box so the sampled backdrop
            // lines up inside the clipped hexagon.
            canvas.scale(268f / lens.getBounds().width(),
                300f / lens.getBounds().height());
            canvas.translate(-lens.getBounds().left, -lens.getBounds().top);
            lens.draw(canvas); canvas.restore();
            color(-1); paint.setShader(face); paint.setAlpha(65); canvas.drawPath(hex, paint);
        } else { color(-1); paint.setShader(face); canvas.drawPath(hex, paint); }
        if (fill > 0) {
            canvas.save(); canvas.clipPath(hex);
            // Fill 0 puts the surface at 292, below the bottom point at 286; fill 1 puts it at 11,
            // above the top at 13; fill .5 gives 151.5.
            float level = 292 - 281 * fill;
            // The surface wave calms as the cell fills.
            double phase = moveAllowed ? now / 580f : 0f;
            // With motion off the phase is 0, leaving leftCrest at 0 and rightCrest at 4*(1-fill).
            float leftCrest = (float) Math.sin(phase) * 5f * (1f - fill);
            float rightCrest = (float) Math.cos(phase * .73) * 4f * (1f - fill);
            liquid.reset(); liquid.moveTo(0, level);
            // The body closes down at y 310, below the cell, and the clip trims it to the hexagon.
            liquid.cubicTo(70, level - 7 - leftCrest, 192, level + 7 + leftCrest,
                268, level + rightCrest); liquid.lineTo(268, 310); liquid.lineTo(0, 310); liquid.close();
            // Connected liquid uses the honey gradient, otherwise the waiting amber.
            color(-1); paint.setShader(connected ? honey : waiting);
            paint.setAlpha(GlassSurface.enabled(getContext()) ? 230 : 255);
            canvas.drawPath(liquid, paint);
            // Surface meniscus gives liquid an interface rather than a rectangle.
            surface.reset(); surface.moveTo(0, level);
            surface.cubicTo(70, level - 7 - leftCrest, 192, level + 7 + leftCrest,
                268, level + rightCrest);
            stroke(HiveTheme.alpha(HiveTheme.INK, 80), 2); canvas.drawPath(surface, paint);
            // A diagonal highlight band whose centre moves from x=-100 by 500 units per 1400 ms
            // since the label change, drawn only during an arrival.
            if (arrival > 0) { float sweep=-100f+500f*((now-labelChanged)/1400f); stroke(0x25FFF4D0,28); canvas.drawLine(sweep-80,300,sweep+80,0,paint); }
            canvas.restore();
        }

        // Face light and grain over the whole cell.
        canvas.save(); canvas.clipPath(hex); color(-1); paint.setShader(faceLight); canvas.drawRect(0,0,268,300,paint);
        paint.setShader(grain); paint.setAlpha(160); canvas.drawRect(0,0,268,300,paint); canvas.restore();
        // This restore ends the face inset, so the edge light and inner rim below are drawn at
        // full cell size.
        stroke(blend(HiveTheme.LINE, HiveTheme.ACCENT, fill), 1); canvas.drawPath(hex, paint); canvas.restore();
        // Edge highlight and a faint inner rim.
        stroke(-1, 1.2f); paint.setShader(edgeLight); canvas.drawPath(hex, paint);
        // A faint rim at 91%/92% scale whose color moves from dark brown toward amber as the cell
        // fills.
        canvas.save(); canvas.scale(.91f,.92f,134,150); stroke(blend(0x544733,0xB78533,fill),.7f); paint.setAlpha(38); canvas.drawPath(hex,paint); canvas.restore();

        // Connecting segment travels around the actual path; no circular frame stroke.
        if (running && !connected) {
            float length = perimeter.getLength();
            // The head circles once every 2300 ms, or rests at 10% of the outline with motion off.
            // The tail lies 21% further on; for example, head .9L and tail 1.11L give the pieces
            // .9L..L and 0...11L.
            float head = (moveAllowed ? ((now % 2300) / 2300f) : .1f) * length;
            float tail = head + length * .21f; trail.reset();
            perimeter.getSegment(head, Math.min(length, tail), trail, true);
            if (tail > length) perimeter.getSegment(0, tail - length, trail, true);
            // Three strokes that narrow as they grow more opaque build a glow, and the dot marks
            // the leading end.
            stroke(HiveTheme.alpha(HiveTheme.BRAND, 24), 12); canvas.drawPath(trail, paint);
            stroke(HiveTheme.alpha(HiveTheme.BRAND, 85), 5); canvas.drawPath(trail, paint);
            stroke(HiveTheme.BRAND, 2); canvas.drawPath(trail, paint);
            perimeter.getPosTan(tail % length, point, null); color(HiveTheme.BRAND);
            canvas.drawCircle(point[0], point[1], 2.2f, paint);
        }
        if (arrival > 0) {
            // Over 1400 ms since the label change, the ring grows from 1 to 1.065 scale while its
            // alpha falls from 110*arrival.
            canvas.save(); float ring=1+.065f*((now-labelChanged)/1400f); canvas.scale(ring,ring,134,150);
            stroke(HiveTheme.ACCENT, 1.2f); paint.setAlpha((int)(110*arrival*(1-((now-labelChanged)/1400f)))); canvas.drawPath(hex,paint); canvas.restore();
        }

        // The icon and text shift from ink toward the on-accent color as liquid rises behind them.
        int marking = blend(HiveTheme.INK, HiveTheme.ON_ACCENT, fill);
        // Starting at -55° and sweeping 290° leaves a 70° gap centred at the top (-90°), where the
        // vertical stroke from y 111 to 135 sits.
        stroke(marking, 3.2f); canvas.drawArc(powerBounds, -55, 290, false, paint);
        canvas.drawLine(134, 111, 134, 135, paint);
        color(marking); paint.setTextSize(16f * getResources().getConfiguration().fontScale);
        paint.setTextAlign(Paint.Align.CENTER);
        // Over 240 ms the old label fades out while rising 6 units and the new one fades in from 6
        // units below. At 120 ms both have alpha 127, with the old at 202 and the new at 208.
        float labelMotion = moveAllowed ? Math.min(1f, (now-labelChanged)/240f) : 1f;
        if (labelMotion < 1 && !previousLabel.isEmpty()) { paint.setAlpha((int)(255*(1-labelMotion))); canvas.drawText(previousLabel,134,205-6*labelMotion,paint); }
        paint.setAlpha((int)(255*labelMotion)); canvas.drawText(label,134,205+6*(1-labelMotion),paint);
        // The focus outline uses the cell's current press and pulse transform, so it moves with
        // the cell.
        if (isFocused()) { stroke(HiveTheme.BRAND,2); canvas.drawPath(hex,paint); }
        // These restores close the hexagon origin and the density scale, in that order.
        canvas.restore(); canvas.restore();
        // Frames continue for the trail, breath and waves while running or connected, while the
        // motion is still moving, and for 250 ms after a label change so the 240 ms fade can
        // finish.
        if (moveAllowed &&
            (running || connected || movement.moving(now) || now - labelChanged < 250))
            postInvalidateOnAnimation();
    }
}
