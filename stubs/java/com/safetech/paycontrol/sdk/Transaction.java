/*
 * Stand-in for com.safetech.paycontrol.sdk.Transaction of the PayControl SDK, which no registry
 * serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk;

import java.io.Serializable;
import java.util.Map;

/** An operation to confirm or decline, read from an operation QR or fetched from the key's server. */
public class Transaction implements Serializable {

    private final String userId;
    private final String systemId;
    private final String transactionId;
    private final PayControl.TypeConfirmation typeConfirmation;
    private final String transactionText;
    private final String binaryData;

    private Transaction(String userId, String systemId, String transactionId,
                        PayControl.TypeConfirmation typeConfirmation, String transactionText, String binaryData) {
        this.userId = userId;
        this.systemId = systemId;
        this.transactionId = transactionId;
        this.typeConfirmation = typeConfirmation;
        this.transactionText = transactionText;
        this.binaryData = binaryData;
    }

    /**
     * Reads the fields of {@link PCWire}'s operation format.
     *
     * @return null when the user or a known confirmation type is missing
     */
    static Transaction fromFields(Map<String, String> f) {
        String user = f.get("user");
        PayControl.TypeConfirmation type;
        try {
            type = PayControl.TypeConfirmation.valueOf(f.get("type"));
        } catch (RuntimeException e) {
            return null;
        }
        if (user == null || user.isEmpty()) return null;
        return new Transaction(user, f.get("system"), f.get("id"), type, f.get("text"), f.get("data"));
    }

    public String getUserId() {
        return userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public PayControl.TypeConfirmation getTypeConfirmation() {
        return typeConfirmation;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public String getBinaryData() {
        return binaryData;
    }
}
