/*
 * Stand-in for com.safetech.paycontrol.sdk.PayControl of the PayControl SDK, which no registry
 * serves; written from the app's calls alone. The camera scanner inside scanQR is a device and is
 * not rebuilt: a dialog takes the scanned text instead.
 */
package com.safetech.paycontrol.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;

import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the keys, computes codes and talks to the keys' server. Local operations call back on the
 * calling thread before they return; server calls run on a background thread and call back on the
 * main thread.
 */
public class PayControl {

    public enum TypeConfirmation {
        Offline,
        OnlineUrl,
        OnlinePush
    }

    public enum PCCodeType {
        PC_CODE_TYPE_HMAC
    }

    private static final String TAG = "PayControl";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
    /** Known remote-control apps: package name, label. */
    private static final String[][] SPY_APPS = {
            {"com.teamviewer.quicksupport.market", "TeamViewer QuickSupport"},
            {"com.teamviewer.host.market", "TeamViewer Host"},
            {"com.teamviewer.teamviewer.market.mobile", "TeamViewer"},
            {"com.anydesk.anydeskandroid", "AnyDesk"},
            {"com.sand.airdroid", "AirDroid"},
            {"com.carriez.flutter_hbb", "RustDesk"}};

    private static volatile PayControl instance;

    private final Context context;
    private final KeyVault vault;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Secrets of the unlocked keys, by key id. */
    private final Map<String, byte[]> handles = new HashMap<>();
    private int logLevel;

    PayControl(Context context) {
        this.context = context;
        this.vault = new KeyVault(new File(context.getFilesDir(), "paycontrol_keys.txt"));
        instance = this;
    }

    /** The application's instance, which keys use for storage and handles. */
    static PayControl get() {
        if (instance == null) throw new IllegalStateException("PayControlApplication has not created PayControl");
        return instance;
    }

    KeyVault vault() {
        return vault;
    }

    synchronized byte[] handle(String keyId) {
        return handles.get(keyId);
    }

    synchronized void setHandle(String keyId, byte[] secret) {
        handles.put(keyId, secret);
    }

    synchronized void freeHandle(String keyId) {
        handles.remove(keyId);
    }

    public void setLogging(int level) {
        logLevel = level;
    }

    /** Activity lifecycle hook: the stand-in keeps nothing to pause. */
    public void pause() {
    }

    /** Activity lifecycle hook: the stand-in keeps nothing to resume. */
    public void resume() {
    }

    public boolean isEmpty() {
        return vault.read().isEmpty();
    }

    public void listKeys(PCListKeysCallback callback) {
        List<Map<String, String>> records = vault.read();
        KeyInfo[] keys = new KeyInfo[records.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = new KeyInfo(PCKey.fromRecord(records.get(i)));
        callback.success(keys);
    }

    /** @return the stored key, or null when there is none with this id */
    public PCKey importFromStorage(String keyId) {
        Map<String, String> r = vault.find(keyId);
        return r == null ? null : PCKey.fromRecord(r);
    }

    /** @return the key of a key QR, or null when the text is not a valid key QR */
    public PCKey importFromQRValue(String qrValue) {
        return PCKey.fromQR(qrValue);
    }

    /** Reads an operation QR; error 0 when the text is not one. */
    public void getTransactionInfo(String qrValue, PCTransactionInfoCallback callback) {
        Transaction transaction = null;
        if (qrValue != null && qrValue.startsWith(PCWire.OPERATION_QR_PREFIX)) {
            transaction = Transaction.fromFields(PCWire.parseForm(qrValue.substring(PCWire.OPERATION_QR_PREFIX.length())));
        }
        if (transaction != null) callback.success(transaction);
        else callback.error(new PCError(PCError.GENERIC));
    }

    /**
     * Opens the "scanner": a dialog on the activity where the scanned text is entered (EditText with
     * id {@code android.R.id.edit}). On the positive button a key QR or an operation QR is reported,
     * anything else as a wrong code.
     *
     * @param buttonText text of the positive button, or null for the default
     */
    public void scanQR(String title, String message, String buttonText, Activity activity,
                       final PCProcessQRScanResultCallback callback) {
        final EditText input = new EditText(activity);
        input.setId(android.R.id.edit);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(buttonText != null ? buttonText : "Готово", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.startsWith(PCWire.KEY_QR_PREFIX)) {
                            callback.successCodeHasBeenScanned(text, true);
                        } else if (text.startsWith(PCWire.OPERATION_QR_PREFIX)) {
                            callback.successCodeHasBeenScanned(text, false);
                        } else {
                            callback.wrongCodeHasBeenScanned();
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** True when an {@code su} binary is found in one of the usual places. */
    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** The installed apps of a short list of known remote-control apps: package name to label. */
    public HashMap<String, String> getSpyAppsList() {
        HashMap<String, String> found = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        for (String[] app : SPY_APPS) {
            try {
                CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(app[0], 0));
                found.put(app[0], label != null && label.length() > 0 ? label.toString() : app[1]);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return found;
    }

    /** A device identifier of {@code length} hex characters (at most 64), from ANDROID_ID and the build. */
    public String getFingerPrint(int length) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            String hex = PCWire.hex(digest).toUpperCase();
            return hex.substring(0, Math.max(0, Math.min(length, hex.length())));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void calculateConfirmationCode(PCKey key, Transaction transaction, int codeLength,
                                          PCCalculateConfirmationCodeCallback callback) {
        String full = fullCode(key, transaction, true);
        if (full == null) callback.error(new PCError(PCError.PASSWORD_NEEDED));
        else callback.success(shortCode(full, codeLength), full);
    }

    public void calculateDeclineCode(PCKey key, Transaction transaction, int codeLength,
                                     PCCalculateDeclineCodeCallback callback) {
        String full = fullCode(key, transaction, false);
        if (full == null) callback.error(new PCError(PCError.PASSWORD_NEEDED));
        else callback.success(shortCode(full, codeLength), full);
    }

    /** @return the full code, or null when the key is locked */
    private String fullCode(PCKey key, Transaction transaction, boolean confirm) {
        byte[] secret = handle(key.getKeyID());
        if (secret == null) return null;
        return PCWire.fullCode(secret, transaction.getTransactionId(), transaction.getTransactionText(),
                transaction.getBinaryData(), confirm);
    }

    private static String shortCode(String full, int length) {
        return full.substring(0, Math.max(0, Math.min(length, full.length())));
    }

    /** Removes the stored key (and its handle) before returning; error 10 when there is none. */
    public void deleteKey(String keyId, PCSimpleCallback callback) {
        freeHandle(keyId);
        if (vault.remove(keyId)) callback.success();
        else callback.error(new PCError(PCError.KEY_NOT_FOUND));
    }

    public void doRegisterFingerprint(PCKey key, String fingerprint, PCISSimpleCallback callback) {
        post(key.getInteractionExternalURL(), "/is/fingerprint", key, simple(callback), "fingerprint", fingerprint);
    }

    /** Registers the push token; on success the key (and its stored record) remembers it. */
    public void doRegisterDevice(final PCKey key, PushNotificationData data, final PCISSimpleCallback callback) {
        final String token = data.getToken();
        String service = data.getServiceType() == null ? null : data.getServiceType().name();
        post(key.getInteractionExternalURL(), "/is/device", key, new Answer() {
            @Override
            void ok(String body) {
                key.pushTokenRegistered(token);
                callback.success();
            }

            @Override
            void fail(PCISError error) {
                callback.error(error);
            }
        }, "token", token, "service", service);
    }

    public void doSendPasswordInvalid(PCKey key, PCISSimpleCallback callback) {
        post(key.getInteractionExternalURL(), "/is/password-invalid", key, simple(callback));
    }

    public void doGetTransactionsList(PCKey key, final PCISListTransactionsCallback callback) {
        post(key.getInteractionExternalURL(), "/is/transactions", key, new Answer() {
            @Override
            void ok(String body) {
                String text = body.trim();
                callback.success(text.isEmpty() ? new String[0] : text.split("\n"));
            }

            @Override
            void fail(PCISError error) {
                callback.error(error);
            }
        });
    }

    public void doGetTransactionData(PCKey key, String transactionId, final PCISTransactionDataCallback callback) {
        post(key.getInteractionExternalURL(), "/is/transaction", key, new Answer() {
            @Override
            void ok(String body) {
                Transaction transaction = Transaction.fromFields(PCWire.parseForm(body.trim()));
                if (transaction != null) callback.success(transaction);
                else callback.error(new PCISError(PCISError.BAD_ANSWER, 200, body));
            }

            @Override
            void fail(PCISError error) {
                callback.error(error);
            }
        }, "id", transactionId);
    }

    /** @param extra additional data sent with the code, may be null */
    public void doSendConfirmationCodeByUrl(PCKey key, String transactionId, String fullCode, String extra,
                                            PCISSimpleCallback callback) {
        post(key.getOnlineConfirmURL(), "", key, simple(callback),
                "id", transactionId, "action", "confirm", "code", fullCode, "extra", extra);
    }

    /** @param extra additional data sent with the code, may be null */
    public void doSendConfirmationCodeByPush(PCKey key, String transactionId, String fullCode, String extra,
                                             PCISSimpleCallback callback) {
        post(key.getInteractionExternalURL(), "/is/code", key, simple(callback),
                "id", transactionId, "action", "confirm", "code", fullCode, "extra", extra);
    }

    public void doSendDeclineCodeByUrl(PCKey key, String transactionId, String fullCode, PCISSimpleCallback callback) {
        post(key.getOnlineConfirmURL(), "", key, simple(callback),
                "id", transactionId, "action", "decline", "code", fullCode);
    }

    public void doSendDeclineCodeByPush(PCKey key, String transactionId, String fullCode, PCISSimpleCallback callback) {
        post(key.getInteractionExternalURL(), "/is/code", key, simple(callback),
                "id", transactionId, "action", "decline", "code", fullCode);
    }

    /** What to do with a server's answer, on the main thread. */
    private abstract static class Answer {
        abstract void ok(String body);

        abstract void fail(PCISError error);
    }

    private static Answer simple(final PCISSimpleCallback callback) {
        return new Answer() {
            @Override
            void ok(String body) {
                callback.success();
            }

            @Override
            void fail(PCISError error) {
                callback.error(error);
            }
        };
    }

    /**
     * POSTs the key's identity and the given fields to {@code baseUrl + path}, signed with the key's
     * request key, on a background thread. No connection gives error type 1; an HTTP error status
     * type 3 with the status and body, except 409 (already registered), which gives type 8.
     */
    private void post(final String baseUrl, final String path, final PCKey key, final Answer answer, String... fields) {
        String[] pairs = new String[fields.length + 4];
        pairs[0] = "user";
        pairs[1] = key.getUserId();
        pairs[2] = "key";
        pairs[3] = key.getKeyID();
        System.arraycopy(fields, 0, pairs, 4, fields.length);
        final String body = PCWire.form(pairs);
        final String requestKey = key.getRequestKeyHex();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PCISError error = null;
                String text = null;
                if (baseUrl == null || baseUrl.isEmpty() || requestKey == null) {
                    error = new PCISError(PCISError.NO_CONNECTION, 0, null);
                } else {
                    try {
                        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
                        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        connection.setRequestProperty(PCWire.SIGN_HEADER, PCWire.sign(PCWire.unhex(requestKey), body));
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                        int status = connection.getResponseCode();
                        text = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                        if (status == 409) error = new PCISError(PCISError.ALREADY_REGISTERED, status, text);
                        else if (status >= 300) error = new PCISError(PCISError.HTTP, status, text);
                        connection.disconnect();
                    } catch (IOException | IllegalArgumentException e) {
                        error = new PCISError(PCISError.NO_CONNECTION, 0, null);
                    }
                }
                if (error != null && logLevel > 0) Log.w(TAG, path + ": " + error.getMessage());
                final PCISError result = error;
                final String answerText = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) answer.fail(result);
                        else answer.ok(answerText);
                    }
                });
            }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
