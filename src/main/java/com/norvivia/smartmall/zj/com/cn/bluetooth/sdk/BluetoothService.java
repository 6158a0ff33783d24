package com.norvivia.smartmall.zj.com.cn.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.norvivia.smartmall.Utils.BluetoothStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Link to a Bluetooth receipt printer over an RFCOMM (serial port) socket. Connecting and watching
 * the link run on a background thread; state changes reach the listener through the given
 * Handler, i.e. on the thread that created it (the main thread).
 */
public class BluetoothService {

    private static final int STATE_NONE = 0, STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private final BluetoothStateListener listener;
    private int state = STATE_NONE;
    // Bumped on every connect so a superseded attempt cannot change the state.
    private int attempt = 0;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler, BluetoothStateListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any current link and connects to the device in the background.
     */
    public synchronized void connect(BluetoothDevice device) {
        close(socket);
        socket = null;
        out = null;
        state = STATE_CONNECTING;
        final int mine = ++attempt;
        handler.post(listener::onConnecting);
        Thread thread = new Thread(() -> run(device, mine));
        thread.setDaemon(true);
        thread.start();
    }

    private void run(BluetoothDevice device, int mine) {
        BluetoothSocket s = null;
        boolean connected = false;
        try {
            String name = device.getName();
            handler.post(() -> listener.onDeviceNameReady(name));
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            InputStream in = s.getInputStream();
            synchronized (this) {
                if (mine != attempt) {
                    close(s);
                    return;
                }
                socket = s;
                out = s.getOutputStream();
                state = STATE_CONNECTED;
            }
            connected = true;
            handler.post(listener::onConnected);
            // The printer says little; end of stream or a read error means the link is gone.
            byte[] buffer = new byte[64];
            while (in.read(buffer) != -1) {
            }
        } catch (Exception ignored) {
        }
        drop(mine, s, connected);
    }

    /**
     * Ends attempt mine, if still current, and tells the listener how it ended.
     */
    private synchronized void drop(int mine, BluetoothSocket s, boolean connected) {
        close(s);
        if (mine != attempt) {
            return;
        }
        socket = null;
        out = null;
        state = STATE_NONE;
        handler.post(connected ? listener::onConnectionLost : listener::onUnableToConnect);
    }

    /**
     * Sends raw bytes to the printer; ignored when not connected.
     */
    public void write(byte[] data) {
        OutputStream o;
        int mine;
        synchronized (this) {
            o = out;
            mine = attempt;
        }
        if (o == null) {
            return;
        }
        try {
            o.write(data);
            o.flush();
        } catch (IOException e) {
            drop(mine, socket, true);
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }
}
