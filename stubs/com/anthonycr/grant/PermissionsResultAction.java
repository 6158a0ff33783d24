// Stand-in for the Grant permissions library (not served here): what to do once asked permissions are granted or denied.
package com.anthonycr.grant;

import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionsResultAction {
    private final Set<String> waiting = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    void waitFor(String[] permissions) {
        Collections.addAll(waiting, permissions);
    }

    /** Takes one answer; true once this action is settled (the first denial, or the last grant). */
    boolean onResult(String permission, int result) {
        if (!waiting.remove(permission)) return false;
        if (result != PackageManager.PERMISSION_GRANTED) {
            onDenied(permission);
            return true;
        }
        if (!waiting.isEmpty()) return false;
        onGranted();
        return true;
    }
}
