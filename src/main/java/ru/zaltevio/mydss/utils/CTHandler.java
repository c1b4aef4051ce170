/*
 * Keeps one lazily created Handler in a static field. The no-argument Handler constructor binds to
 * the calling thread's looper, so the first init or get call decides which thread runs posted
 * work.
 */
package ru.zaltevio.mydss.utils;

import android.os.Handler;

/*
 * A singleton wrapper class for an Android Handler.
 */
public class CTHandler {

    private static Handler _handler;

    public static void init() {
        _handler = get();
    }

    public static Handler get() {
        if (_handler == null) {
            _handler = new Handler();
        }
        return _handler;
    }

    public static void putHandlerUseThisMethodForTestingOnly(Handler handler) {
        _handler = handler;
    }
}
