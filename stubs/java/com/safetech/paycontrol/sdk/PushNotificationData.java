/*
 * Stand-in for com.safetech.paycontrol.sdk.PushNotificationData of the PayControl SDK, which no
 * registry serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk;

/** A device's push token and the push service that issued it. */
public class PushNotificationData {

    /** Push services; the names are persisted by the app. */
    public enum ServiceType {
        Firebase,
        HMS
    }

    private final ServiceType serviceType;
    private final String token;

    public PushNotificationData(ServiceType serviceType, String token) {
        this.serviceType = serviceType;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}
