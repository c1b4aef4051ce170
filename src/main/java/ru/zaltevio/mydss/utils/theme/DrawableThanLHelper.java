/*
 * Builds backgrounds as RippleDrawable, a class available from Android API 21 on. The press colour
 * appears as a ripple over a rounded shape filled with the normal colour.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

public class DrawableThanLHelper extends DrawableHelper {
    @Override
    public void setBackground(Context context, View view, int color, int pressColor, int radius) {
        view.setBackgroundDrawable(getPressedColorDrawable(context, color, pressColor, radius));
    }

    @Override
    public Drawable getPressedColorDrawable(Context context, int color, int pressColor, int radius) {
        // The same rounded shape serves as both content and mask, so the ripple is clipped to the
        // rounded corners instead of spreading over the view's full bounds.
        return new RippleDrawable(getPressedColorSelector(color, pressColor),
                getColorDrawableFromColor(color, radius),
                getColorDrawableFromColor(color, radius));
    }

    /**
     * ColorStateList takes the first matching row, so pressed, focused and activated views all
     * ripple in pressedColor. The empty row must stay last as the fallback that yields
     * normalColor.
     */
    private ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][]
                        {
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused},
                                new int[]{android.R.attr.state_activated},
                                new int[]{}
                        }
                , new int[]
                {
                        pressedColor,
                        pressedColor,
                        pressedColor,
                        normalColor
                }
        );
    }

}
