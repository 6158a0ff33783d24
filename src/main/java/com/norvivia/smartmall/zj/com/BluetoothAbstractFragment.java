package com.norvivia.smartmall.zj.com;

import android.support.v4.app.Fragment;

import com.norvivia.smartmall.Utils.BluetoothStateListener;

/**
 * Fragment that hears the receipt printer's connection state. Bodies are empty; fragments that
 * show the state override them.
 */
public abstract class BluetoothAbstractFragment extends Fragment implements BluetoothStateListener {

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onUnableToConnect() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onBlueToothNotAvailable() {
    }

    @Override
    public void onDeviceNameReady(String name) {
    }
}
