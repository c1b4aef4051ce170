/*
 * Each method wraps one android.util.Log call of the matching level in a try block that catches
 * Throwable, so a failure inside Log is swallowed and the caller carries on.
 */
package ru.zaltevio.mydss.utils;

import android.util.Log;

/**
 * Static logging facade over {@link android.util.Log}. A null message is logged as "null", and
 * no call ever throws.
 */
public final class LogSystem {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private LogSystem() {}

    public static void d(String tag, String msg) {
        try {
            // String.valueOf turns a null message into the text "null", so a null message is still
            // logged.
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void i(String tag, String msg) {
        try {
            Log.i(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void w(String tag, String msg) {
        try {
            Log.w(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        try {
            // The throwable goes to Log with the message, so its stack trace is logged too.
            Log.e(tag, String.valueOf(msg), tr);
        } catch (Throwable ignored) {
        }
    }
}
