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
    private static PermissionsManager instance;
    private final List<PermissionsResultAction> pending = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) instance = new PermissionsManager();
        return instance;
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        if (permissions == null) return true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            if (action != null) action.onGranted();
            return;
        }
        String[] ask = missing.toArray(new String[0]);
        if (action != null) {
            action.waitFor(ask);
            pending.add(action);
        }
        ActivityCompat.requestPermissions(activity, ask, REQUEST_CODE);
    }

    /** To be called from the activity's onRequestPermissionsResult. */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PermissionsResultAction> actions;
        synchronized (this) {
            actions = new ArrayList<>(pending);
        }
        for (PermissionsResultAction action : actions) {
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (action.onResult(permissions[i], results[i])) {
                    synchronized (this) {
                        pending.remove(action);
                    }
                    break;
                }
            }
        }
    }
}
