/*
 * A LinearLayout whose draw does nothing while GlassSurface.captureTarget is this instance, and
 * draws normally otherwise.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

final class GlassLayout extends LinearLayout {
    GlassLayout(Context context) { super(context); }

    @Override public void draw(Canvas canvas) {
        if (GlassSurface.captureTarget != this) super.draw(canvas);
    }
}
