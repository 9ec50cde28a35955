package com.elvitor.arduinobluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Robolectric's Bluetooth playing the phone's adapter with one paired serial module, and the app's
 * work screen started on it as ConnectionModesActivity starts it.
 */
final class Bluetooth {
    static final String NAME = "HC-05";

    private Bluetooth() {
    }

    static BluetoothDevice pairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ConnectionManager.setBluetoothSocket(null);
        return device;
    }

    static Intent modeIntent(int mode) {
        return new Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_TEXT, mode)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pairedDevice());
    }

    /** Starts MainWorkActivity in that mode and waits until ConnectThread has connected. */
    static MainWorkActivity connected(int mode) {
        MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class, modeIntent(mode)).setup().get();
        for (int i = 0; i < 500 && ConnectionManager.getBluetoothSocket() == null; i++) {
            sleep();
        }
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app has written to the module since the last call. */
    static String sent() throws IOException {
        InputStream sink = shadowOf(ConnectionManager.getBluetoothSocket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes);
        return new String(bytes, 0, Math.max(read, 0));
    }
}
