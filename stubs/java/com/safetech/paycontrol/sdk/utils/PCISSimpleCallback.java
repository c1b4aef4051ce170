/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCISSimpleCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/** Result of a call to the key's server. */
public interface PCISSimpleCallback {
    void success();

    void error(PCISError error);
}
