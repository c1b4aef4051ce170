/*
 * Drives one fingerprint scan through FingerprintManager and mirrors its progress on an icon and a
 * status text. startListening opens a session with a fresh CancellationSignal. Errors and hints
 * show in the error colour and reset to the description after 1.6 seconds. Success shows a done
 * state and reports to the Callback after 1.3 seconds. stopListening marks its cancel as
 * self-made, so the cancel error it triggers is not shown.
 */
package ru.zaltevio.mydss.fingerprint;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;

public class FingerprintUiHelper {
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    private boolean mSelfCancelled;

    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public static boolean isFingerprintAuthAvailable(FingerprintManager fingerprintManager, KeyguardManager keyguardManager) {
        // Null managers are rejected first, and the version check runs before any hardware or
        // enrollment query. A secure lock screen is required as well as an enrolled fingerprint.
        return fingerprintManager != null && keyguardManager != null && AndroidVersionUtil.isGreaterThanM() && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();
        // Reset so that errors from this new session are shown again after an earlier
        // stopListening.
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, authenticationCallback, null);
        mIcon.setImageResource(R.drawable.ic_fingerprint);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // Set before cancel, because cancelling makes the framework deliver
            // onAuthenticationError, which this flag suppresses.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * Removing the pending reset first restarts the 1600 ms timer on each error, so the latest
     * message stays for the full timeout.
     */
    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.color_fingerprint_error));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.color_fingerprint_txt));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.dialog_txt_fingerprint_description));
            mIcon.setImageResource(R.drawable.ic_fingerprint);
        }
    };

    private FingerprintManager.AuthenticationCallback authenticationCallback
            = new FingerprintManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId,
                                          final CharSequence errString) {
            // Errors caused by stopListening are ignored. Others are shown, and the callback's
            // onError follows after the same 1600 ms, about when the text resets. An error ends
            // the session, so scanning stops until startListening runs again.
            if (!mSelfCancelled) {
                showError(errString);
                mIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() { mCallback.onError(); }
                }, ERROR_TIMEOUT_MILLIS);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Hints and a non-matching finger only update the text; the session keeps listening
            // for another attempt.
            showError(helpString);
        }

        @Override
        public void onAuthenticationFailed() {
            showError(mIcon.getResources().getString(R.string.dialog_txt_fingerprint_fail));
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Cancels any pending reset so it cannot overwrite the success text. onAuthenticated
            // is then delayed by 1300 ms so the done state is visible first.
            mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
            mIcon.setImageResource(R.drawable.ic_fingerprint_done);
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.color_fingerprint_txt));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.dialog_txt_fingerprint_success));
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() { mCallback.onAuthenticated(result); }
            }, SUCCESS_DELAY_MILLIS);
        }
    };

    public interface Callback {
        void onAuthenticated(FingerprintManager.AuthenticationResult result);
        void onError();
    }
}
