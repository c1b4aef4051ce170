/*
 * Encrypts short strings with an AES key kept in the Android keystore under one fixed alias, and
 * wraps the cipher for fingerprint authentication. prepare loads the keystore, creates the cipher
 * and generates the key if the alias is missing; initCipher then binds the cipher to that key. The
 * keystore, cipher and key generator are static fields reused across calls, so prepare must
 * succeed before any cipher init, and every caller shares one Cipher instance. Most failures are
 * printed and reported as false or null; initEncodeCipher's unchecked exception is the exception.
 */
package ru.zaltevio.mydss.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

// Работа с хранилищем Fingerprint ключей
public final class CryptoUtils {
    private static final String TAG = "CryptoUtils";

    private static final String KEY_STORE = "AndroidKeyStore";

    private static final String KEY_ALIAS = "key_for_pin";

    /**
     * AES in ECB mode with no padding, so the input must be whole 16-byte blocks; the key is
     * generated with exactly these block mode and padding settings.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + '/'
            + KeyProperties.BLOCK_MODE_ECB + '/'
            + KeyProperties.ENCRYPTION_PADDING_NONE;

    private static KeyStore sKeyStore;

    private static Cipher sCipher;

    private CryptoUtils() {}

    // Шифрование
    static public String encode(String str) {
        // Stays null unless every step succeeds, so callers get null alike for a keystore, key,
        // cipher init or encryption failure.
        String encoded = null;
        try {
            if (prepare()) {
                if (initCipher(Cipher.ENCRYPT_MODE)) {
                    // NoPadding takes whole 16-byte blocks only, so the text is padded with zero
                    // bytes; decode drops them again.
                    byte[] bytes = str.getBytes();
                    // Example: "1234" is 4 bytes, and (4 + 15) / 16 * 16 = 16, so 12 zero bytes
                    // follow it. A 16-byte string gets none, and an empty string encrypts an empty
                    // array.
                    byte[] encodedBytes = sCipher.doFinal(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16));
                    encoded = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
                }
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Decrypts with a cipher the caller has already initialised for decryption. The data must be
     * Base64 without line wraps, as encode produces. Trailing NUL characters are stripped, so a
     * string that itself ended in NULs comes back shorter. Returns null on a block or padding
     * error.
     */
    static public String decode(String data, Cipher cipher) {
        String decoded = null;
        try {
            byte[] decodedEncryptedBytes = Base64.decode(data, Base64.NO_WRAP);
            decoded = new String(cipher.doFinal(decodedEncryptedBytes)).replaceAll("\\x00+$", "");
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    public static boolean prepare() {
        // Short-circuits, so the cipher and key steps run only after the keystore has loaded;
        // getKey needs the sKeyStore that the first step sets.
        return getKeyStore() && getCipher() && getKey();
    }

    private static boolean getKeyStore() {
        try {
            sKeyStore = KeyStore.getInstance(KEY_STORE);
            // The Android keystore is opened with load(null); it takes no file or password.
            sKeyStore.load(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean getKeyGenerator() {
        try {
            sKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean getCipher() {
        try {
            sCipher = Cipher.getInstance(TRANSFORMATION);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static KeyGenerator sKeyGenerator;

    private static boolean getKey() {
        try {
            // A key is generated only when the alias is absent, so an existing key is reused
            // across calls and app runs.
            if (!sKeyStore.containsAlias(KEY_ALIAS)) {
                if (!generateNewKey()) return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean generateNewKey() {
        if (getKeyGenerator()) {
            try {
                // Randomized encryption has to be off for ECB, which takes no IV. Because user
                // authentication is required and no validity period is set, each use of the key
                // needs the user to authenticate.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
                sKeyGenerator.init(builder.build());
                sKeyGenerator.generateKey();
                return true;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private static boolean initCipher(int opmode) {
        try {
            // The keystore is reloaded before every init. Only ENCRYPT_MODE and DECRYPT_MODE are
            // accepted; any other mode returns false.
            sKeyStore.load(null);
            switch (opmode) {
                case Cipher.ENCRYPT_MODE:
                    initEncodeCipher(opmode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initDecodeCipher(opmode);
                    return true;
                default:
                    return false;
            }
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // A permanently invalidated key, as happens for auth-bound keys when enrolled
            // fingerprints change, is deleted so the next prepare generates a fresh one; this call
            // still returns false.
            deleteInvalidKey();
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException
                | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void initDecodeCipher(int opmode) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {
        SecretKey secretKey = (SecretKey) sKeyStore.getKey(KEY_ALIAS, null);
        sCipher.init(opmode, secretKey);
    }

    /**
     * Invalidation during encryption is handled here: reInitCipher deletes the key, makes a new
     * one and retries. So initCipher's own handler only sees invalidation from the decrypt path.
     * Other key errors become a RuntimeException that initCipher does not catch.
     */
    private static void initEncodeCipher(int opmode) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            SecretKey secretKey = (SecretKey) sKeyStore.getKey(KEY_ALIAS, null);
            sCipher.init(opmode, secretKey);
        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
            reInitCipher(opmode);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Deletes and regenerates the key, then calls initEncodeCipher again, which comes back here if
     * the new key is also rejected as invalidated.
     */
    public static void reInitCipher(int opmode) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        deleteInvalidKey();
        getKey();
        initEncodeCipher(opmode);
    }

    public static void deleteInvalidKey() {
        // Re-opens the keystore first, replacing sKeyStore; an error while deleting is only
        // printed.
        if (getKeyStore()) {
            try {
                sKeyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the key or cipher cannot be prepared. Otherwise it wraps the shared
     * encrypt-mode cipher in an object that fingerprint authentication can unlock.
     */
    public static FingerprintManager.CryptoObject getCryptoObject() {
        if (prepare() && initCipher(Cipher.ENCRYPT_MODE)) {
            return new FingerprintManager.CryptoObject(sCipher);
        }
        return null;
    }
}
