/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCTransactionInfoCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

import com.safetech.paycontrol.sdk.Transaction;

/** An operation read from an operation QR. */
public interface PCTransactionInfoCallback {
    void success(Transaction transaction);

    void error(PCError error);
}
