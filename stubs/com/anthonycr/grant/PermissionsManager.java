// Stand-in for the Grant permissions library (not served here): checks and requests runtime permissions and calls the
// waiting actions back once the activity forwards the answers to notifyPermissionsChange.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager INSTANCE = new PermissionsManager();
    private final List<PermissionsResultAction> pending = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Asks for all of them (the system answers granted for those already held). */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        if (hasAllPermissions(activity, permissions)) {
            action.onGranted();
            return;
        }
        action.waitFor(permissions);
        pending.add(action);
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /** To be called from the activity's onRequestPermissionsResult. */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        for (PermissionsResultAction action : new ArrayList<>(pending)) {
            for (int i = 0; i < permissions.length; i++) {
                if (action.onResult(permissions[i], results[i])) {
                    pending.remove(action);
                    break;
                }
            }
        }
    }
}
