/*
 * Drives ConnectionModesActivity in Robolectric for the one paired device from
 * Bluetooth.pairedDevice. The tests cover renaming the device through the floating button's dialog
 * and the mode buttons that pass the device and a mode number to MainWorkActivity. They also cover
 * the terminal button, which shows a rewarded ad first, and closing when Bluetooth turns off. Each
 * test builds a fresh activity with start, and assertOpened checks the intent the activity left
 * behind and that the activity finished itself.
 */
package com.elvitor.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionModesActivityTest {

    /**
     * The device extra is the only input the activity gets; pairedDevice also clears
     * ConnectionManager's socket.
     */
    private static ConnectionModesActivity start() {
        Intent intent = new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, Bluetooth.pairedDevice());
        return Robolectric.buildActivity(ConnectionModesActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each start is checked once. The
     * mode arrives as an int in EXTRA_TEXT (0 if it is missing), and the same device must be
     * passed on.
     */
    private static void assertOpened(ConnectionModesActivity activity, int mode) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainWorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mode, next.getIntExtra(Intent.EXTRA_TEXT, 0));
        assertEquals(activity.bluetoothDevice, next.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameSetsAliasAndLabelAndRefusesABlankName() {
        ConnectionModesActivity activity = start();
        activity.findViewById(R.id.activity_connection_modes_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's title is the device's current name.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(Bluetooth.NAME, title.getText().toString());
        TextInputEditText name = dialog.findViewById(R.id.edit_text_layout_et);
        // Whitespace alone counts as blank: the error is set and the dialog stays open.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.name_could_not_be_empty), name.getError().toString());
        assertTrue(dialog.isShowing());
        // The trailing space is trimmed before the name becomes the alias and the label, so
        // "Kitchen " gives "Kitchen".
        name.setText("Kitchen ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());
        assertEquals("Kitchen", activity.bluetoothDevice.getAlias());
        TextView label = activity.findViewById(R.id.activity_connection_modes_device_tv);
        assertEquals("Kitchen", label.getText().toString());
    }

    @Test
    public void modeButtonsOpenTheirMode() {
        // Each row is a button id and the mode constant it must pass on.
        int[][] buttonModes = {
                {R.id.activity_connection_modes_switch_btn, MainWorkActivity.SWITCH_MODE},
                {R.id.activity_connection_modes_controller_btn, MainWorkActivity.CONTROLLER_MODE},
                {R.id.activity_connection_modes_voice_btn, MainWorkActivity.VOICE_MODE}};
        for (int[] buttonMode : buttonModes) {
            // A new activity for each button, because each click finishes the activity it was made
            // on.
            ConnectionModesActivity activity = start();
            activity.findViewById(buttonMode[0]).performClick();
            assertOpened(activity, buttonMode[1]);
        }
    }

    @Test
    public void terminalButtonShowsTheRewardedAdThenOpensTerminalMode() {
        ConnectionModesActivity activity = start();
        activity.findViewById(R.id.activity_connection_modes_terminal_btn).performClick();
        // The latest dialog after the click is the loading dialog shown while the ad loads.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Running the main looper's queued work lets the ad flow finish, dismiss the loading
        // dialog and set hasRewarded before terminal mode opens.
        Bluetooth.idle();
        assertFalse(loading.isShowing());
        assertTrue(activity.hasRewarded);
        assertOpened(activity, MainWorkActivity.TERMINAL_MODE);
    }

    @Test
    public void bluetoothTurningOffClosesBothScreens() {
        ConnectionModesActivity modes = start();
        // Both screens are live at once, and the work screen is connected over its socket.
        MainWorkActivity work = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        Intent turningOff = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        // STATE_TURNING_OFF is enough to finish the modes screen, but the work screen only closes
        // on STATE_OFF.
        RuntimeEnvironment.getApplication().sendBroadcast(turningOff);
        Bluetooth.idle();
        assertTrue(modes.isFinishing());
        assertFalse(work.isFinishing());
        // The same intent is sent again with its state extra overwritten to STATE_OFF.
        RuntimeEnvironment.getApplication().sendBroadcast(turningOff.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Bluetooth.idle();
        assertTrue(work.isFinishing());
    }
}
