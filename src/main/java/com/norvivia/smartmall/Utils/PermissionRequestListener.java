package com.norvivia.smartmall.Utils;

/**
 * Result of a runtime permission request.
 */
public interface PermissionRequestListener {
    void onGranted();

    void onDenied();
}
