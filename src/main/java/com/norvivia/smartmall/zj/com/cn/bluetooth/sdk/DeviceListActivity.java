/*
 * Builds the device list in code, with no layout file, and fills a second list with each bonded
 * device's address at the same index as its row, so a tapped row's position maps straight to an
 * address.
 */
package com.norvivia.smartmall.zj.com.cn.bluetooth.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's address in
 * EXTRA_DEVICE_ADDRESS; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a printer");
        // Setting the canceled result first means any way of leaving other than a row tap reports
        // cancel.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ArrayList<String> addresses = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            adapter.add(device.getName() + "\n" + device.getAddress());
            addresses.add(device.getAddress());
        }
        // With no paired devices this placeholder becomes row 0 while addresses stays empty, so
        // the position check below ignores a tap on it (0 < 0 is false).
        if (addresses.isEmpty()) {
            adapter.add("No devices have been paired");
        }

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < addresses.size()) {
                setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
                finish();
            }
        });
        setContentView(listView);
    }
}
