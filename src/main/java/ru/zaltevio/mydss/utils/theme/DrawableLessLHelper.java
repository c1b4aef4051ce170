/*
 * Builds pressed-state backgrounds from two flat rounded rectangles, switching colour on press
 * without a ripple.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import ru.zaltevio.mydss.utils.AndroidVersionUtil;

public class DrawableLessLHelper extends DrawableHelper {
    @Override
    public void setBackground(Context context, View view, int color, int pressColor, int radius) {
        // The version check picks View.setBackground when it passes and falls back to the older
        // setBackgroundDrawable otherwise.
        if (AndroidVersionUtil.isGreaterThanJellyBean())
            view.setBackground(getPressedColorDrawable(context, color, pressColor, radius));
        else
            view.setBackgroundDrawable(getPressedColorDrawable(context, color, pressColor, radius));
    }

    @Override
    public Drawable getPressedColorDrawable(Context context, int color, int pressColor, int radius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The pressed entry must
        // therefore come before the empty catch-all added next, or pressColor would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getColorDrawableFromColor(pressColor, radius));
        stateListDrawable.addState(new int[]{}, getColorDrawableFromColor(color, radius));
        return stateListDrawable;
    }
}
