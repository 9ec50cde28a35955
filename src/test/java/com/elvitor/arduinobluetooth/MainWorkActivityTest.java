/*
 * Drives MainWorkActivity in each of its four modes against Robolectric's Bluetooth socket. Most
 * tests start it through Bluetooth.connected, which waits for the socket, press views with
 * synthetic touch events, and read what reached the module with Bluetooth.sent. Command texts and
 * options are written to the default shared preferences before the activity is built. Other tests
 * cover the connecting dialog and a failed connection, terminal input and output, voice results,
 * snackbar links into settings, vibration length and the toolbar menu's outgoing intents.
 */
package com.elvitor.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.textfield.TextInputEditText;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainWorkActivityTest {

    /**
     * commit rather than apply, so the value is stored before the next line builds the activity.
     */
    private static void set(String key, String value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Each event has times of 0 and the point 0,0, so only the action differs from one call to the
     * next.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void eachModeShowsItsLayoutTitledWithTheDevice() {
        // Each row pairs a mode with a view that appears only in that mode's layout.
        int[][] modeViews = {
                {MainWorkActivity.SWITCH_MODE, R.id.switch_mode_btn_main},
                {MainWorkActivity.CONTROLLER_MODE, R.id.controller_mode_btn_lu_main},
                {MainWorkActivity.TERMINAL_MODE, R.id.list_view_terminal_layout},
                {MainWorkActivity.VOICE_MODE, R.id.voice_mode_btn_voice}};
        for (int[] modeView : modeViews) {
            MainWorkActivity activity = Bluetooth.connected(modeView[0]);
            assertNotNull(activity.findViewById(modeView[1]));
            // The action bar title is the paired device's name.
            assertEquals(Bluetooth.NAME, activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void connectingDialogShowsUntilConnected() {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        // connected has already waited up to 500 sleeps of 10 ms, about 5 seconds, for the socket
        // to appear.
        assertTrue(ConnectionManager.getBluetoothSocket().isConnected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The connecting dialog was created but has been dismissed now that the link is up.
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedConnectionToastsClosesAndDropsTheDialog() {
        Intent intent = Bluetooth.modeIntent(MainWorkActivity.SWITCH_MODE);
        // modeIntent enables the adapter through pairedDevice, so it has to be disabled after the
        // intent is built to make the connection fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class, intent).setup();
        // The failure is reported from a background thread, so the loop alternates real sleeps
        // with main-looper idling until a toast appears or about 5 seconds pass.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Bluetooth.sleep();
            Bluetooth.idle();
        }
        assertEquals(controller.get().getString(R.string.failed_to_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        // A failed attempt leaves no socket in ConnectionManager.
        assertNull(ConnectionManager.getBluetoothSocket());
        // The dialog is checked after destroy, which is where this test expects it to be
        // dismissed.
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchTapsAlternateOnAndOffCommands() throws Exception {
        set(SettingsActivity.KEY_SWITCH_ON_2, "L3ON");
        set(SettingsActivity.KEY_SWITCH_OFF_2, "L3OFF");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        View button = activity.findViewById(R.id.switch_mode_btn_main2);
        // A switch button acts on ACTION_UP. The first up sends the on command and leaves the
        // button pressed; the second sends off and releases it.
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("L3ON", Bluetooth.sent());
        assertTrue(button.isPressed());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("L3OFF", Bluetooth.sent());
        assertFalse(button.isPressed());
    }

    @Test
    public void heldSwitchRepeatsOnCommandUntilReleased() throws Exception {
        // With KEY_SWITCH_CHECKBOX true, the first switch becomes a hold-to-repeat button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, true).commit();
        set(SettingsActivity.KEY_SWITCH_ON, "A");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        View button = activity.findViewById(R.id.switch_mode_btn_main);
        // Down then move start the repeat, and each runOneTask runs one queued task.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_MOVE);
        for (int i = 0; i < 5; i++) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        // AA+ accepts any count of two or more, because not every task run is a send.
        assertTrue(Bluetooth.sent().matches("AA+"));
        touch(button, MotionEvent.ACTION_UP);
        Bluetooth.idle();
        // After up and idling nothing more is written, so the repeat has stopped.
        assertEquals("", Bluetooth.sent());
    }

    @Test
    public void switchNameIsCheckedSavedAndShownOnNextStart() {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        // A click on a switch's label opens the rename dialog for it.
        activity.findViewById(R.id.switch_mode_tv_main4).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputEditText name = dialog.findViewById(R.id.edit_text_layout_et);
        // Three rejections in turn: blank fails first, then "Desk lamp 2" (11 characters) fails
        // the 10-character limit, then " Lamp " is trimmed to "Lamp" and accepted.
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.name_could_not_be_empty), name.getError().toString());
        name.setText("Desk lamp 2");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.name_could_not_be_more_than_10_char), name.getError().toString());
        name.setText(" Lamp ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());
        // This label's name is stored under device5, and a new activity reads it back into the
        // same label.
        assertEquals("Lamp", PreferenceManager.getDefaultSharedPreferences(activity).getString("device5", null));
        MainWorkActivity next = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        assertEquals("Lamp", ((TextView) next.findViewById(R.id.switch_mode_tv_main4)).getText().toString());
    }

    @Test
    public void heldArrowRepeatsItsCommandUntilReleased() throws Exception {
        set(SettingsActivity.KEY_SWITCH_LEFT, "L");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.CONTROLLER_MODE);
        View left = activity.findViewById(R.id.controller_mode_btn_ll_main);
        touch(left, MotionEvent.ACTION_DOWN);
        // idleFor moves the main looper's clock forward 10 ms and runs whatever falls due, which
        // is enough for repeated L sends.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(Bluetooth.sent().matches("LL+"));
        touch(left, MotionEvent.ACTION_UP);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Up stops the repeat: another 10 ms writes nothing.
        assertEquals("", Bluetooth.sent());
        touch(left, MotionEvent.ACTION_DOWN);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
        touch(left, MotionEvent.ACTION_CANCEL);
        // Cancel must stop the repeat just as up does. This call to sent only clears what was
        // written before the cancel.
        Bluetooth.sent();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("", Bluetooth.sent());
    }

    @Test
    public void terminalSendsTypedLinesAndListsBothDirections() throws Exception {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.TERMINAL_MODE);
        TextInputEditText line = activity.findViewById(R.id.edit_text_terminal_layout);
        View send = activity.findViewById(R.id.send_btn_terminal_layout);
        ListView list = activity.findViewById(R.id.list_view_terminal_layout);
        // An empty line is not sent; the field shows an error instead.
        send.performClick();
        assertEquals(activity.getString(R.string.write_here_first), line.getError().toString());
        line.setText("LED?");
        send.performClick();
        assertEquals("LED?", Bluetooth.sent());
        // Outgoing lines are listed as ">", the device name, a colon and the text; incoming lines
        // as "<" and the text.
        assertEquals(">" + Bluetooth.NAME + ": LED?", list.getAdapter().getItem(0));
        // The module's end of the link writes once and is then gone, so later reads throw.
        new Thread(() -> new PrintStream(shadowOf(ConnectionManager.getBluetoothSocket()).getInputStreamFeeder()).print("on")).start();
        // The reader thread passes what it reads to the main looper, so polling mixes real sleeps
        // with idling until the second row appears.
        for (int i = 0; i < 500 && list.getAdapter().getCount() < 2; i++) {
            Bluetooth.sleep();
            Bluetooth.idle();
        }
        assertEquals("<on", list.getAdapter().getItem(1));
        // The reading thread is a private field, read by reflection. Once the module's stream is
        // gone, the thread must exit within 5 seconds.
        Thread reader = (Thread) ReflectionHelpers.getField(activity, "connectedThread");
        reader.join(5000);
        assertFalse(reader.isAlive());
        // A second activity started without a device extra labels its lines with the
        // unknown-device string.
        activity = Robolectric.buildActivity(MainWorkActivity.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, MainWorkActivity.TERMINAL_MODE)).setup().get();
        ((TextInputEditText) activity.findViewById(R.id.edit_text_terminal_layout)).setText("hi");
        activity.findViewById(R.id.send_btn_terminal_layout).performClick();
        list = activity.findViewById(R.id.list_view_terminal_layout);
        assertEquals(">" + activity.getString(R.string.unknown_device) + ": hi", list.getAdapter().getItem(0));
    }

    @Test
    public void voiceSendsTheRecognizersFirstResult() throws Exception {
        // The mic permission is granted before start so that the button goes straight to the
        // recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.VOICE_MODE);
        activity.findViewById(R.id.voice_mode_btn_voice).performClick();
        // The recognizer is asked through startActivityForResult. The reply holds two results, and
        // only the first, FAN_ON, is shown and sent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> results = new ArrayList<>(Arrays.asList("FAN_ON", "fan on"));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("FAN_ON", ((TextView) activity.findViewById(R.id.voice_mode_tv)).getText().toString());
        assertEquals("FAN_ON", Bluetooth.sent());
    }

    @Test
    public void voiceToastsWithoutMicPermissionOrRecognizer() {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.VOICE_MODE);
        activity.findViewById(R.id.voice_mode_btn_voice).performClick();
        // Without RECORD_AUDIO the click only shows a toast.
        assertEquals(activity.getString(R.string.mic_perm_not_granted), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Bluetooth.connected(MainWorkActivity.VOICE_MODE);
        // checkActivities makes any intent with no matching activity fail. With no recognizer
        // installed, the click toasts device_not_supported.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.voice_mode_btn_voice).performClick();
        assertEquals(activity.getString(R.string.device_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsetCommandOffersSettingsAtItsModesPage() {
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.CONTROLLER_MODE);
        View up = activity.findViewById(R.id.controller_mode_btn_lu_main);
        // The up arrow has no command set. The loop runs main-looper tasks one at a time, at most
        // 20, until the snackbar action appears.
        touch(up, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 20 && activity.findViewById(com.google.android.material.R.id.snackbar_action) == null; i++) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        touch(up, MotionEvent.ACTION_UP);
        Bluetooth.idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The snackbar action opens settings with the current mode's page title in EXTRA_TEXT.
        assertEquals("Controller Mode", settings.getStringExtra(Intent.EXTRA_TEXT));
        activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        // Switch buttons act on up, so only ACTION_UP is sent to the unset eighth switch.
        touch(activity.findViewById(R.id.switch_mode_btn_main8), MotionEvent.ACTION_UP);
        Bluetooth.idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("Switch Mode", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachSendVibratesForTheSetDuration() {
        // The haptic duration is stored as an int in milliseconds, and 250 must reach the vibrator
        // for a single send.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(SettingsActivity.KEY_HAPTIC_FEEDBACK, 250).commit();
        set(SettingsActivity.KEY_SWITCH_ON_1, "B");
        MainWorkActivity activity = Bluetooth.connected(MainWorkActivity.SWITCH_MODE);
        touch(activity.findViewById(R.id.switch_mode_btn_main1), MotionEvent.ACTION_UP);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void menuSharesRatesHelpsAndOpensSettings() {
        // Started without extras, since the menu needs no connection.
        MainWorkActivity activity = Robolectric.setupActivity(MainWorkActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.activity_main_work_toolbar);
        // The update item starts hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.update).isVisible());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text starts with the download string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.download_arduino_bluetooth)));
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals("https://arduinobluetooth.example/home", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStoreApp() {
        MainWorkActivity activity = Robolectric.setupActivity(MainWorkActivity.class);
        // Only this web intent is given a resolver. With checkActivities on, the store intent
        // can't start, so rate falls back to the http page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/details?id=com.example.arduinobluetooth"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
