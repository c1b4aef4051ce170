/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCListKeysCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

import com.safetech.paycontrol.sdk.KeyInfo;

/** The stored keys, in storage order. */
public interface PCListKeysCallback {
    void success(KeyInfo[] keys);

    void error(PCError error);
}
