/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCISTransactionDataCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

import com.safetech.paycontrol.sdk.Transaction;

/** One operation fetched from the key's server. */
public interface PCISTransactionDataCallback {
    void success(Transaction transaction);

    void error(PCISError error);
}
