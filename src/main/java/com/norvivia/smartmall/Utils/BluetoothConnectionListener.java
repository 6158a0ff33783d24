/*
 * A callback with two argument-free outcomes, onConnected and onIgnore.
 */
package com.norvivia.smartmall.Utils;

public interface BluetoothConnectionListener {
    void onConnected();
    void onIgnore();
}
