/*
 * Stand-in for Huawei AppGallery Connect's AGConnectOptions (not served by any registry).
 * Values of agconnect-services.json, looked up by a path such as "client/app_id".
 */
package com.huawei.agconnect;

import org.json.JSONObject;

public class AGConnectOptions {

    private final JSONObject root;

    AGConnectOptions(String json) {
        JSONObject parsed = null;
        try {
            parsed = json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            // malformed file: empty options
        }
        root = parsed;
    }

    /**
     * @param path names of nested objects separated by "/".
     * @return the value, or null when it is missing or an object.
     */
    public String getString(String path) {
        if (root == null || path == null) {
            return null;
        }
        Object value = root;
        for (String name : path.split("/")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(name);
        }
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject) {
            return null;
        }
        return value.toString();
    }
}
