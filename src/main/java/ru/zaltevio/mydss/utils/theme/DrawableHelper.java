/*
 * Base for the two background builders. Subclasses turn a normal and a pressed colour into a
 * touch-reactive drawable, and both build their shapes with the shared rounded-rectangle factory
 * below.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import java.util.Arrays;

public abstract class DrawableHelper {
    public abstract Drawable getPressedColorDrawable(Context context, int color, int pressColor, int radius);
    public abstract void setBackground(Context context, View view, int color, int pressColor, int radius);

    /**
     * The eight radii are four x/y corner pairs, so a radius of 8 rounds every corner by 8 px. The
     * null inset and inner radii give a solid fill with no hole.
     */
    public static ShapeDrawable getColorDrawableFromColor(int color, int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
