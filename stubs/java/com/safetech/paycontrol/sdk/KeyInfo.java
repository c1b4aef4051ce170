/*
 * Stand-in for com.safetech.paycontrol.sdk.KeyInfo of the PayControl SDK, which no registry serves;
 * written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk;

import java.io.Serializable;

/** One stored key as {@link PayControl#listKeys} lists it. */
public class KeyInfo implements Serializable {

    private final String keyId;
    private final String keyName;
    private final String userId;
    private final String systemId;
    private final String interactionExternalURL;
    private final String expirationDate;
    private final boolean denyStoreWithOSProtection;
    private final int passwordPolicy;

    KeyInfo(PCKey key) {
        keyId = key.getKeyID();
        keyName = key.getKeyName();
        userId = key.getUserId();
        systemId = key.getSystemId();
        interactionExternalURL = key.getInteractionExternalURL();
        expirationDate = key.getExpirationDate();
        denyStoreWithOSProtection = key.isDenyStoreWithOSProtection();
        passwordPolicy = key.getPasswordPolicy();
    }

    public String getKeyID() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getUserId() {
        return userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isDenyStoreWithOSProtection() {
        return denyStoreWithOSProtection;
    }

    public int getPasswordPolicy() {
        return passwordPolicy;
    }
}
