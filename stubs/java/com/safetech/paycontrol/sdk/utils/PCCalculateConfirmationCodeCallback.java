/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/** A confirmation code: the shown prefix and the full code that is sent. */
public interface PCCalculateConfirmationCodeCallback {
    void success(String code, String fullCode);

    void error(PCError error);
}
