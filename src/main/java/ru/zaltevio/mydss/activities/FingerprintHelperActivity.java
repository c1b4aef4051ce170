/*
 * Turns a fingerprint-unlocked cipher into a stored password for subclasses. A subclass calls
 * createPasswordWithFingerprint, which keeps the salt and shows a dialog carrying CryptoUtils'
 * crypto object. onFingerprintSuccess then encrypts the salt plus a fixed marker with that
 * object's cipher and gives the Base64 result and the salt to fingerprintPass. A null crypto
 * object or an encryption failure goes to fingerprintError instead. The two managers are only
 * fetched on Android M and above and stay null otherwise.
 */
package ru.zaltevio.mydss.activities;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;
import android.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.fingerprint.CryptoUtils;
import ru.zaltevio.mydss.fingerprint.FingerprintAuthenticationDialogFragment;
import ru.zaltevio.mydss.fingerprint.FingerprintUiHelper;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.LogSystem;

public abstract class FingerprintHelperActivity extends ZalteVioActivity {

    private static final String DIALOG_FRAGMENT_TAG = "FingerprintFragment";
    private FingerprintManager mFingerprintManager;
    private KeyguardManager mKeyguardManager;
    /**
     * Set by createPasswordWithFingerprint and read later by tryEncrypt, so that call must come
     * first.
     */
    private byte[] salt;

    public FingerprintManager getFingerprintManager() { return mFingerprintManager; }

    public boolean isFingerprintAuthAvailable() {
        // Short-circuit: CryptoUtils.prepare runs only when the fingerprint check passes, and both
        // must succeed.
        return FingerprintUiHelper.isFingerprintAuthAvailable(mFingerprintManager, mKeyguardManager) && CryptoUtils.prepare();
    }

    @Override
    protected void initInterface() {
        if (AndroidVersionUtil.isGreaterThanM()) {
            mFingerprintManager = getSystemService(FingerprintManager.class);
            mKeyguardManager = getSystemService(KeyguardManager.class);
        }
    }

    public void onFingerprintSuccess(FingerprintManager.CryptoObject cryptoObject) {
        if (cryptoObject != null) {
            tryEncrypt(cryptoObject.getCipher());
        } else {
            Log.e(getLogTag(), "cryptoObject is null");
            fingerprintError();
        }
    }

    private void tryEncrypt(Cipher cipher) {
        try {
            // The plaintext is the salt followed by this 16-byte marker; AES/ECB/NoPadding takes
            // only whole 16-byte blocks, so a 16-byte salt gives 32 bytes to encrypt. salt must
            // already be set by createPasswordWithFingerprint.
            byte[] secretBytes = "ZALTEVIO_PASS___".getBytes();
            byte[] pass = new byte[salt.length + secretBytes.length];
            System.arraycopy(salt,0, pass,0, salt.length);
            System.arraycopy(secretBytes,0, pass,salt.length, secretBytes.length);
            byte[] encryptedData = cipher.doFinal(pass);
            if (encryptedData != null) {
                // DEFAULT ends the text with a newline, which trim removes; a 32-byte result gives
                // 44 Base64 characters.
                String encodedPass = Base64.encodeToString(encryptedData, Base64.DEFAULT).trim();
                LogSystem.d(getLogTag(), "fingerprintPass::pass created");
                fingerprintPass(encodedPass, salt);
            }
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Log.e(getLogTag(), "Failed to encrypt the data with the generated key." + e.getMessage());
            fingerprintError();
        }
    }

    public void createPasswordWithFingerprint(byte[] salt, String password) {
        // Kept in the field because the cipher only arrives later, in onFingerprintSuccess.
        this.salt = salt;
        FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
        fragment.setCryptoObject(CryptoUtils.getCryptoObject());
        // With no password the dialog asks to save the key; otherwise the password fills the
        // format placeholder of the other title.
        if (password == null) {
            fragment.setTitle(getString(R.string.dialog_title_fingerprint_save_key));
        } else {
            fragment.setTitle(String.format(getString(R.string.dialog_title_fingerprint_pwd_key), password));
        }
        fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Subclasses receive both failure paths here: a null crypto object or a cipher that rejects
     * the data.
     */
    public abstract void fingerprintError();
    public abstract void fingerprintPass(String pass, final byte[] salt);
}
