/*
 * A callback for Bluetooth connection states; only onDeviceNameReady carries data, the device
 * name.
 */
package com.norvivia.smartmall.Utils;

public interface BluetoothStateListener {
     void onConnectionLost();

    void onUnableToConnect();

     void onConnected();

     void onConnecting();

     void onBlueToothNotAvailable();
    void onDeviceNameReady(String name);
}
