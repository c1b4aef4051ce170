/*
 * Stand-in for Huawei AppGallery Connect's AGConnectOptionsBuilder (not served by any registry).
 * Reads the app's agconnect-services.json asset.
 */
package com.huawei.agconnect;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AGConnectOptionsBuilder {

    private static final String ASSET = "agconnect-services.json";

    public AGConnectOptionsBuilder() {}

    /**
     * @return the options of the asset; without the asset every value is null.
     */
    public AGConnectOptions build(Context context) {
        String json = null;
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            json = out.toString("UTF-8");
        } catch (Exception e) {
            // no asset: empty options
        }
        return new AGConnectOptions(json);
    }
}
