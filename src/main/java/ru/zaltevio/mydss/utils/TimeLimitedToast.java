/*
 * Shows a long toast as soon as it is constructed, then cancels it after closeAfter through a
 * delayed post and runs the optional onClose callback.
 */
package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.widget.Toast;

public class TimeLimitedToast {

    private Context context;

    private int textId;
    private int closeAfter;
    private Runnable onClose;

    private Toast _toast;

    public TimeLimitedToast(Context context, int textId, int closeAfter) {
        this.context = context;
        this.textId = textId;
        this.closeAfter = closeAfter;
        show();
    }

    public TimeLimitedToast(Context context, int textId, int closeAfter, Runnable onClose) {
        this(context, textId, closeAfter);
        // Setting onClose after show() still takes effect, because the delayed runnable reads the
        // field only when it fires.
        this.onClose = onClose;
    }

    private void show() {
        _toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
        _toast.show();
        CTHandler.get().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (_toast != null) {
                    _toast.cancel();
                }
                _toast = null;
                if (onClose != null) {
                    onClose.run();
                }
            }
        }, closeAfter);
    }

    /**
     * Cancels early and drops onClose, so the pending delayed runnable later finds both fields
     * null and does nothing.
     */
    public void close() {
        if (_toast == null) return;
        _toast.cancel();
        _toast = null;
        onClose = null;
    }
}
