/*
 * Follows the path from the device list to the modes screen. With one paired device, the list's
 * first row is its name and address, and a tap leaves an intent carrying that device. Building
 * ConnectionModesActivity from that same intent shows the device name in its label.
 */
package com.elvitor.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Test
    public void tapOnPairedDeviceOpensItsModesUnderItsName() {
        // Pairing has to come before setupActivity, because the list reads the bonded set in
        // onCreate.
        BluetoothDevice device = Bluetooth.pairedDevice();
        DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
        ListView list = activity.findViewById(R.id.activity_device_list_lv);
        assertEquals(Bluetooth.NAME + "\n" + device.getAddress(), list.getAdapter().getItem(0));
        // Row 0 is the only device, so the tap must select it.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(device, next.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        ConnectionModesActivity modes = Robolectric.buildActivity(ConnectionModesActivity.class, next).setup().get();
        TextView label = modes.findViewById(R.id.activity_connection_modes_device_tv);
        assertEquals(Bluetooth.NAME, label.getText().toString());
    }
}
