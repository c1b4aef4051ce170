package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission requests. The result comes back to the activity with
 * {@link #REQUEST_CODE}, and the activity hands it to {@link #onPermissionResult}.
 */
public class PermissionSystem {

    public static final int REQUEST_CODE = 100;

    /**
     * What to do with the permissions that a function needs.
     */
    public interface PermissionListener {
        /**
         * All permissions are granted.
         * @param showDialog true when the user was asked just now.
         */
        void startFunction(boolean showDialog);

        /**
         * @param permissions every asked permission with its grant result.
         */
        void permissionDenied(Map<String, Integer> permissions);

        String[] getPermissions();
    }

    private PermissionListener listener;

    public PermissionSystem() {}

    /**
     * Asks for the listener's permissions that are not granted yet, or starts the function at
     * once when there are none.
     */
    public void requestPermission(Activity activity, PermissionListener l) {
        List<String> missing = new ArrayList<>();
        String[] permissions = l.getPermissions();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            l.startFunction(false);
            return;
        }
        listener = l;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * Result of the request made by {@link #requestPermission}.
     */
    public void onPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        PermissionListener l = listener;
        listener = null;
        if (l == null) {
            return;
        }
        Map<String, Integer> result = new HashMap<>();
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            int grant = i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED;
            result.put(permissions[i], grant);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            l.startFunction(true);
        } else {
            l.permissionDenied(result);
        }
    }
}
