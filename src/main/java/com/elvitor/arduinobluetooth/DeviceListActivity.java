/*
 * Reads the default adapter's bonded devices once, when the activity is created, and shows them in
 * a one-line list. A tap on a row starts ConnectionModesActivity for that device. The device list
 * and the text list are filled in the same loop, so a row's position picks its device.
 */
package com.elvitor.arduinobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Lists the adapter's paired devices and opens ConnectionModesActivity for the one
 * tapped, with the device in EXTRA_DEVICE.
 */
public class DeviceListActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // The set is copied into an ordered list so that positions stay fixed. It is final because
        // the click listener captures it.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // Each row is the name, a line break, then the address. DeviceListActivityTest expects
            // exactly this text for its paired device.
            names.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = findViewById(R.id.activity_device_list_lv);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        //noinspection Convert2Lambda
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeviceListActivity.this, ConnectionModesActivity.class);
                // position is the tapped row in names, which is the same index in devices; the
                // device object itself is put in the intent as a Parcelable.
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position));
                startActivity(intent);
                // Called right after startActivity so that these two animations replace the
                // default transition.
                overridePendingTransition(R.anim.enter_transition_start, R.anim.exit_transition_start);
            }
        });
    }
}
