/*
 * Stand-in for com.safetech.paycontrol.sdk.PCKey of the PayControl SDK, which no registry serves;
 * written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk;

import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A confirmation key: either just read from a key QR (its secret in memory) or opened from storage
 * (its secret sealed by the password; {@link #submitPassword} unlocks it for its key id).
 */
public class PCKey implements Serializable {

    private String keyId;
    private String userId;
    private String systemId;
    private String interactionExternalURL;
    private String onlineConfirmURL;
    private String expirationDate;
    private String keyName;
    private String registeredPushToken;
    private int passwordPolicy;
    private int codeLifetime;
    private String flags;
    /** The whole secret in hex, or its first part; null for a key opened from storage. */
    private String secretHex;
    /** {@link PCWire#checksum} of the whole secret. */
    private String checksum;
    private boolean partMissing;
    /** Signs server requests; null while a part is missing. */
    private String requestKeyHex;

    private PCKey() {
    }

    /** Reads a key QR ({@link PCWire}'s format); null when it is not one or its secret is broken. */
    static PCKey fromQR(String qr) {
        if (qr == null || !qr.startsWith(PCWire.KEY_QR_PREFIX)) return null;
        Map<String, String> f = PCWire.parseForm(qr.substring(PCWire.KEY_QR_PREFIX.length()));
        PCKey key = new PCKey();
        if (!key.readFields(f)) return null;
        String secret = f.get("secret");
        key.checksum = f.get("check");
        if (secret == null || key.checksum == null) return null;
        key.secretHex = secret.toLowerCase(Locale.ROOT);
        key.partMissing = "2".equals(f.get("parts"));
        try {
            PCWire.unhex(key.secretHex);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!key.partMissing) {
            if (!PCWire.checksum(key.secretHex).equals(key.checksum)) return null;
            key.requestKeyHex = PCWire.hex(PCWire.requestKey(PCWire.unhex(key.secretHex)));
        }
        return key;
    }

    /** Opens a stored record written by {@link #toRecord()}. */
    static PCKey fromRecord(Map<String, String> r) {
        PCKey key = new PCKey();
        if (!key.readFields(r)) return null;
        key.keyName = r.get("name");
        key.registeredPushToken = r.get("token");
        key.requestKeyHex = r.get("request");
        return key;
    }

    private boolean readFields(Map<String, String> f) {
        keyId = f.get("key");
        userId = f.get("user");
        if (keyId == null || keyId.isEmpty() || userId == null || userId.isEmpty()) return false;
        systemId = f.get("system");
        interactionExternalURL = f.get("url");
        onlineConfirmURL = f.get("confirm");
        expirationDate = f.get("expires");
        flags = f.containsKey("flags") ? f.get("flags") : "";
        try {
            passwordPolicy = f.containsKey("policy") ? Integer.parseInt(f.get("policy")) : 0;
            codeLifetime = f.containsKey("ttl") ? Integer.parseInt(f.get("ttl")) : 60;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /** The key's fields without its secret, as the storage keeps them. */
    Map<String, String> toRecord() {
        return PCWire.parseForm(PCWire.form("key", keyId, "name", keyName, "user", userId, "system", systemId,
                "url", interactionExternalURL, "confirm", onlineConfirmURL, "policy", String.valueOf(passwordPolicy),
                "ttl", String.valueOf(codeLifetime), "expires", expirationDate, "flags", flags,
                "token", registeredPushToken, "request", requestKeyHex));
    }

    String getRequestKeyHex() {
        return requestKeyHex;
    }

    /** Remembers a token the server accepted, in the stored record too when there is one. */
    void pushTokenRegistered(String token) {
        registeredPushToken = token;
        KeyVault vault = PayControl.get().vault();
        synchronized (vault) {
            Map<String, String> r = vault.find(keyId);
            if (r != null) {
                r.put("token", token);
                vault.put(r);
            }
        }
    }

    private boolean flag(int index) {
        return flags != null && flags.length() > index && flags.charAt(index) == '1';
    }

    public String getKeyID() {
        return keyId;
    }

    public String getUserId() {
        return userId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    public String getOnlineConfirmURL() {
        return onlineConfirmURL;
    }

    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public int getPasswordPolicy() {
        return passwordPolicy;
    }

    public boolean isDenyStoreWithOSProtection() {
        return flag(0);
    }

    public boolean isWithFingerPrint() {
        return flag(1);
    }

    public boolean isCollectDeviceInfo() {
        return flag(2);
    }

    public boolean isCollectSIMInfo() {
        return flag(3);
    }

    public boolean isCollectLocation() {
        return flag(4);
    }

    public int getCodeExpirationInterval(PayControl.PCCodeType type) {
        return codeLifetime;
    }

    /** @return 0 when the key is whole, 1 while its second part must be entered with {@link #combineKey} */
    public int isCompleted() {
        return partMissing ? 1 : 0;
    }

    /** Adds the typed second part of the secret: 0, or 26 when the whole does not match the checksum. */
    public int combineKey(String part) {
        if (!partMissing) return 0;
        String whole = secretHex + (part == null ? "" : part.trim().toLowerCase(Locale.ROOT));
        byte[] secret;
        try {
            secret = PCWire.unhex(whole);
        } catch (IllegalArgumentException e) {
            return PCError.CHECKSUM;
        }
        if (!PCWire.checksum(whole).equals(checksum)) return PCError.CHECKSUM;
        secretHex = whole;
        partMissing = false;
        requestKeyHex = PCWire.hex(PCWire.requestKey(secret));
        return 0;
    }

    public boolean hasValidHandle() {
        return PayControl.get().handle(keyId) != null;
    }

    public void freeHandle() {
        PayControl.get().freeHandle(keyId);
    }

    /** Unlocks the stored key: error 10 when it is not stored, 8 for a wrong password, 26 for a broken record. */
    public void submitPassword(String password, PCSimpleCallback callback) {
        Map<String, String> r = PayControl.get().vault().find(keyId);
        if (r == null) {
            callback.error(new PCError(PCError.KEY_NOT_FOUND));
            return;
        }
        byte[] secret;
        try {
            secret = password == null || password.isEmpty() ? null : KeyVault.unseal(r, password);
        } catch (IllegalArgumentException e) {
            callback.error(new PCError(PCError.CHECKSUM));
            return;
        }
        if (secret == null) {
            callback.error(new PCError(PCError.WRONG_PASSWORD));
            return;
        }
        PayControl.get().setHandle(keyId, secret);
        callback.success();
    }

    /**
     * Stores the key under a name, its secret sealed by the password; a key stored before keeps its
     * place. Returns 0, or 5 (incomplete), 6 (empty name), 7 (empty password), 22 (no secret at hand)
     * or 2 (storage failed).
     */
    public int store(String keyName, String password) {
        if (partMissing) return PCError.KEY_INCOMPLETE;
        if (keyName == null || keyName.trim().isEmpty()) return PCError.EMPTY_NAME;
        if (password == null || password.isEmpty()) return PCError.EMPTY_PASSWORD;
        byte[] secret = secretHex != null ? PCWire.unhex(secretHex) : PayControl.get().handle(keyId);
        if (secret == null) return PCError.PASSWORD_NEEDED;
        this.keyName = keyName;
        Map<String, String> r = toRecord();
        r.putAll(KeyVault.seal(secret, password));
        return PayControl.get().vault().put(r) ? 0 : PCError.STORAGE;
    }

    /** Renames the key: 0, 6 for an empty name, 11 when another key has the name (ignoring case). */
    public int rename(String newName) {
        if (newName == null || newName.trim().isEmpty()) return PCError.EMPTY_NAME;
        KeyVault vault = PayControl.get().vault();
        synchronized (vault) {
            List<Map<String, String>> records = vault.read();
            Map<String, String> own = null;
            for (Map<String, String> r : records) {
                if (keyId.equals(r.get("key"))) own = r;
                else if (newName.equalsIgnoreCase(r.get("name"))) return PCError.NAME_EXISTS;
            }
            keyName = newName;
            if (own != null) {
                own.put("name", newName);
                if (!vault.put(own)) return PCError.STORAGE;
            }
        }
        return 0;
    }

    /** Seals the unlocked key's secret by a new password: error 22 when the key is locked. */
    public void updatePassword(String keyId, String newPassword, PCSimpleCallback callback) {
        byte[] secret = PayControl.get().handle(keyId);
        int error = 0;
        KeyVault vault = PayControl.get().vault();
        synchronized (vault) {
            Map<String, String> r = vault.find(keyId);
            if (r == null) {
                error = PCError.KEY_NOT_FOUND;
            } else if (secret == null) {
                error = PCError.PASSWORD_NEEDED;
            } else if (newPassword == null || newPassword.isEmpty()) {
                error = PCError.EMPTY_PASSWORD;
            } else {
                r.putAll(KeyVault.seal(secret, newPassword));
                if (!vault.put(r)) error = PCError.STORAGE;
            }
        }
        if (error == 0) callback.success();
        else callback.error(new PCError(error));
    }
}
