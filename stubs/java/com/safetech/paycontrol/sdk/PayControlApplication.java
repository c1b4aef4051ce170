/*
 * Stand-in for com.safetech.paycontrol.sdk.PayControlApplication of the PayControl SDK, which no
 * registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk;

import android.app.Application;

/** Application base that creates the app's one {@link PayControl}. */
public class PayControlApplication extends Application {

    private PayControl payControl;

    @Override
    public void onCreate() {
        super.onCreate();
        payControl = new PayControl(this);
    }

    public PayControl getPayControl() {
        return payControl;
    }
}
