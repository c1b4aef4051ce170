/*
 * Reports whether the running Android API level is at least a named release.
 */
package ru.zaltevio.mydss.utils;

import android.os.Build;

/*
 * A class with utility methods to check the current Android version.
 */
public class AndroidVersionUtil {

    /**
     * Every check uses >=, so the named level itself passes: on API 19, isGreaterThanKitKat
     * returns true.
     */
    public static boolean isGreaterThanJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; //16
    }
    public static boolean isGreaterThanKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; //19
    }
    public static boolean isGreaterThanL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; //21
    }
    public static boolean isGreaterThanM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; //23
    }
    public static boolean isGreaterThanN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; //24
    }

}
