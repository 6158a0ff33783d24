/*
 * A single-method callback, onTurnedOn, called with no arguments.
 */
package com.norvivia.smartmall.Utils;

public interface BluetoothTurnOnRequestListener {
    void onTurnedOn();
}
