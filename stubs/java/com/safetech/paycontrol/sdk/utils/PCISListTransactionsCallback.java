/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCISListTransactionsCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/** Ids of the operations pending for the key's user. */
public interface PCISListTransactionsCallback {
    void success(String[] transactionIds);

    void error(PCISError error);
}
