/*
 * Shared constants: a grey colour filter, intent extra keys, and fixed strings and numbers used
 * across the app.
 */
package ru.zaltevio.mydss.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public final class Constants {
    /**
     * Color.GRAY is 0xFF888888, so a multiply turns a white pixel into that grey and darkens every
     * other colour in proportion.
     */
    public static final PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

    public static final String SECRET_MESSAGE = "ZALTEVIO_PASS__";
    public static final String TEMP_KEY = "_temp";

    /**
     * PayControlMessagingService sets this extra to true on the launch intent for PayControl
     * pushes.
     */
    public static final String INTENT_DATA = "data";
    public static final String INTENT_SUB_DATA = "sub_data";
    public static final String INTENT_SUB_DATA_2 = "sub_data_2";
    public static final String INTENT_SUB_DATA_3 = "sub_data_3";
    public static final String INTENT_SUB_DATA_4 = "sub_data_4";
    public static final String INTENT_SUB_DATA_5 = "sub_data_5";

    public static final int NO_REQUEST = -1;

    public static final String DEFAULT_PASSWORD = "11111111";
}
