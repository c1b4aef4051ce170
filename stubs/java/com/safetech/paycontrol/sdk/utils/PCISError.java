/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCISError of the PayControl SDK, which no registry
 * serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

import java.io.Serializable;

/**
 * Error of a call to the key's server: type 1 when the server cannot be reached, 2 when its answer
 * cannot be read, 3 when it answered with an HTTP error ({@link #getHTTPCode()},
 * {@link #getHTTPPayload()}), 8 when the device fingerprint is already registered.
 */
public class PCISError implements Serializable {

    public static final int NO_CONNECTION = 1;
    public static final int BAD_ANSWER = 2;
    public static final int HTTP = 3;
    public static final int ALREADY_REGISTERED = 8;

    private final int type;
    private final int httpCode;
    private final String httpPayload;

    public PCISError(int type, int httpCode, String httpPayload) {
        this.type = type;
        this.httpCode = httpCode;
        this.httpPayload = httpPayload;
    }

    public int getType() {
        return type;
    }

    public int getHTTPCode() {
        return httpCode;
    }

    public String getHTTPPayload() {
        return httpPayload;
    }

    public String getMessage() {
        switch (type) {
            case NO_CONNECTION:
                return "Нет связи с сервером";
            case BAD_ANSWER:
                return "Сервер прислал непонятный ответ";
            case HTTP:
                return "Сервер ответил ошибкой " + httpCode;
            case ALREADY_REGISTERED:
                return "Устройство уже зарегистрировано";
            default:
                return "Ошибка связи с сервером (код " + type + ")";
        }
    }
}
