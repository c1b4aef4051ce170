/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCProcessQRScanResultCallback of the PayControl SDK,
 * which no registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/** Result of a QR scan: a key or operation QR, or an unknown code. */
public interface PCProcessQRScanResultCallback {
    void successCodeHasBeenScanned(String qrValue, boolean isKey);

    void wrongCodeHasBeenScanned();
}
