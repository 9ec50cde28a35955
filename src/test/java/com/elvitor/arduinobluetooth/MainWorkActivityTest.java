package com.elvitor.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWorkActivityTest {

    private static void set(String key, String value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void eachModeShowsItsLayoutTitledWithTheDevice() {
        int[][] modeViews = {
                {MainWorkActivity.SWITCH_MODE, R.id.switch_mode_btn_main},
                {MainWorkActivity.CONTROLLER_MODE, R.id.controller_mode_btn_lu_main},
                {MainWorkActivity.TERMINAL_MODE, R.id.list_view_terminal_layout},
                {MainWorkActivity.VOICE_MODE, R.id.voice_mode_btn_voice}};
        for (int[] modeView : modeViews) {
            MainWorkActivity activity = Bluetooth.connected(modeView[0]);
            assertNotNull(activity.findViewById(modeView[1]));
            assertEquals(Bluetooth.NAME, activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void connectingDialogShowsUntilConnected() {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        assertTrue(ConnectionManager.getBluetoothSocket().isConnected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedConnectionToastsClosesAndDropsTheDialog() {
        Intent intent = Bluetooth.modeIntent(MainWorkActivity.SWITCH_MODE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class, intent).setup();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Bluetooth.sleep();
            Bluetooth.idle();
        }
        assertEquals(controller.get().getString(R.string.failed_to_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        assertNull(ConnectionManager.getBluetoothSocket());
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchTapsAlternateOffAndOnCommands() throws Exception {
        set(SettingsActivity.KEY_SWITCH_ON_2, "L3ON");
        set(SettingsActivity.KEY_SWITCH_OFF_2, "L3OFF");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        View button = activity.findViewById(R.id.switch_mode_btn_main2);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("L3OFF", Bluetooth.sent());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("L3ON", Bluetooth.sent());
    }

    @Test
    public void heldSwitchRepeatsOnCommandUntilReleased() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, true).commit();
        set(SettingsActivity.KEY_SWITCH_ON, "A");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        View button = activity.findViewById(R.id.switch_mode_btn_main);
        touch(button, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 5; i++) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        assertTrue(Bluetooth.sent().matches("AA+"));
        touch(button, MotionEvent.ACTION_UP);
        Bluetooth.idle();
        assertEquals("", Bluetooth.sent());
    }
}
