/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCSimpleCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/** Result of a local key operation. */
public interface PCSimpleCallback {
    void success();

    void error(PCError error);
}
