package ru.zaltevio.mydss.utils;

import org.json.JSONObject;

/**
 * Null-safe getters of JSON values.
 */
public final class JsonSimpleParser {

    private JsonSimpleParser() {}

    /**
     * @return the value as a string, "" when it is missing or null.
     */
    public static String getString(JSONObject o, String key) {
        if (o == null || key == null || o.isNull(key)) {
            return "";
        }
        return o.optString(key, "");
    }

    /**
     * @return the value as an int (a numeric string included), 0 when it is missing or not a
     * number.
     */
    public static int getInt(JSONObject o, String key) {
        if (o == null || key == null) {
            return 0;
        }
        return o.optInt(key, 0);
    }
}
