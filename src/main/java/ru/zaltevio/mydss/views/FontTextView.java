package ru.zaltevio.mydss.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the font file from the assets on every call, and passes style Typeface.NORMAL, so
     * bold or italic requests are dropped as well.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Always use the bundled font, ignoring the requested typeface and style
        Typeface bundledTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/eurostile.ttf");
        super.setTypeface(bundledTypeface, Typeface.NORMAL);
    }
}
