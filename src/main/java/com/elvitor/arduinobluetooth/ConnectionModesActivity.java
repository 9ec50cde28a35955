/*
 * Shows the connection modes for the Bluetooth device passed in the intent and starts
 * MainWorkActivity with the chosen mode. The switch, controller and voice buttons start their mode
 * at once. The terminal button first loads a rewarded ad behind a non-cancelable loading dialog.
 * AdLoadCallback then dismisses the dialog and shows the ad, and ModeHolder sets hasRewarded on
 * reward and starts terminal mode when the ad closes. The floating button renames the device
 * through its alias. A receiver finishes the screen when Bluetooth turns off, and onDestroy
 * dismisses both dialogs and unregisters it.
 */
package com.elvitor.arduinobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ModeHolder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ConnectionModesActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the launching intent in onCreate. It is public because ModeHolder passes it to
     * startMode for terminal mode.
     */
    public BluetoothDevice bluetoothDevice;
    private MaterialButton compatButtonSwitchMode;
    private MaterialButton compatButtonControllerMode;
    public MaterialButton compatButtonTerminalMode;
    private MaterialButton compatButtonVoiceMode;
    private MaterialTextView deviceMaterialTextView;
    private ExtendedFloatingActionButton floatingActionButton;

    /**
     * The ad loading dialog. It is public so AdLoadCallback can dismiss it once the ad has loaded.
     */
    public AlertDialog alertDialog;

    private AlertDialog editAlertDialog;

    /**
     * Created in initializeAds and loaded on each terminal click. AdLoadCallback shows it when the
     * load completes.
     */
    public RewardedAd rewardedAd;
    private AdRequest adRequestRewarded;
    /**
     * Set to true by ModeHolder when the reward is earned and checked when the ad closes. Closing
     * the ad before a reward therefore leaves the user on this screen.
     */
    public boolean hasRewarded = false;

    /**
     * Configures the ads SDK with the test device list, then creates the rewarded ad object and
     * one request that each later load reuses.
     */
    private void initializeAds() {

        ArrayList testDeviceIdList = new ArrayList<>();
        List testDeviceIds = Collections.singletonList("YOUR_TEST_DEVICE_ID");
        testDeviceIdList.clear();
        if (testDeviceIds != null) {
            testDeviceIdList.addAll(testDeviceIds);
        }
        RequestConfiguration configuration = new RequestConfiguration(-1, -1, null, testDeviceIdList, null);
        MobileAds.initialize(this);
        MobileAds.setRequestConfiguration(configuration);

        rewardedAd = new RewardedAd(this, getString(R.string.admob_rewarded_video_ad_connection_modes_id));
        adRequestRewarded = new AdRequest.Builder().build();

    }

    private void initializeComponents() {

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(broadcastReceiverBluetoothStateChanged, filter);

        compatButtonSwitchMode = findViewById(R.id.activity_connection_modes_switch_btn);
        compatButtonControllerMode = findViewById(R.id.activity_connection_modes_controller_btn);
        compatButtonTerminalMode = findViewById(R.id.activity_connection_modes_terminal_btn);
        compatButtonVoiceMode = findViewById(R.id.activity_connection_modes_voice_btn);
        deviceMaterialTextView = findViewById(R.id.activity_connection_modes_device_tv);
        floatingActionButton = findViewById(R.id.activity_connection_modes_fab);


        String alias = null;

        try {
            // getAlias is looked up by reflection at run time. If the lookup or the call fails,
            // alias stays null and the label falls back to getName.
            Method method = bluetoothDevice.getClass().getMethod("getAlias");
            alias = (String) method.invoke(bluetoothDevice);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        deviceMaterialTextView.setText((alias == null ? bluetoothDevice.getName() : alias));

        // Ads are set up before the listeners are attached, so rewardedAd and adRequestRewarded
        // exist by the time a terminal click reaches showAdLoadingDialog.
        initializeAds();

        initializeClickListeners();

    }

    private void initializeClickListeners() {
        compatButtonSwitchMode.setOnClickListener(this);
        compatButtonControllerMode.setOnClickListener(this);
        compatButtonTerminalMode.setOnClickListener(this);
        compatButtonVoiceMode.setOnClickListener(this);
        floatingActionButton.setOnClickListener(this);
    }

    /**
     * The mode goes in EXTRA_TEXT and the device in EXTRA_DEVICE. finish() removes this screen, so
     * Back from the mode does not return here, and the transition applies to the activity just
     * started.
     */
    public final void startMode(int request, BluetoothDevice bluetoothDevice) {
        Intent intent = new Intent(this, MainWorkActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, request);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_transition_start, R.anim.exit_transition_start);
        finish();
    }

    /**
     * Starts the ad load before building the dialog. AdLoadCallback dismisses alertDialog, so that
     * field must hold the new dialog by the time the load completes. The dialog is a spinner and a
     * label in a horizontal row, sized to wrap its content.
     */
    private void showAdLoadingDialog() {

        // load the rewarded ad through the ads service
        rewardedAd.loadAd(adRequestRewarded, new AdLoadCallback(this));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(30, 30, 30, 30);
        linearLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lps.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(lps);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        // The right padding of 30 pixels separates the spinner from the label.
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(lps);

        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lpb.gravity = Gravity.CENTER;

        TextView status = new TextView(this);
        status.setText(R.string.loading_video_ad);
        status.setTextSize(16);
        status.setLayoutParams(lpb);

        linearLayout.addView(progressBar);
        linearLayout.addView(status);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);

        // not cancelable, custom view instead of a layout resource
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(linearLayout);

        alertDialog = dialogBuilder.create();
        alertDialog.show();

        if (alertDialog != null) {
            Window window = alertDialog.getWindow();
            if (window != null) {
                // Only width and height are changed, on a copy of the current attributes, so the
                // dialog shrinks to fit the row.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                alertDialog.getWindow().setAttributes(lp);
            }
        }

    }

    /**
     * Load callback of the rewarded ad that the terminal button asks for. Once the ad is loaded it
     * closes the activity's loading dialog and shows the ad, whose callback is a ModeHolder around
     * this.
     */
    public static class AdLoadCallback extends RewardedAdLoadCallback {
        /**
         * Public so ModeHolder can reach the activity's hasRewarded, bluetoothDevice and
         * startMode.
         */
        public final ConnectionModesActivity activity;

        public AdLoadCallback(ConnectionModesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRewardedAdLoaded() {
            // The loading dialog is closed before the ad appears. The ModeHolder wraps this
            // callback so the reward and close events reach the same activity.
            activity.alertDialog.dismiss();
            activity.rewardedAd.show(activity, new ModeHolder(this));
        }
    }

    /**
     * Opens a non-cancelable dialog titled with the current device label. It closes through
     * Cancel, or through Done with a non-blank name.
     */
    private void showEditDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        CharSequence title = deviceMaterialTextView.getText();
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(false);
        // An empty listener is enough, since an AlertDialog button dismisses the dialog after its
        // listener runs.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialogBuilder.setView(R.layout.edit_text_layout);
        editAlertDialog = dialogBuilder.create();
        editAlertDialog.show();
        // The edit field is looked up only after show(), once the layout resource has been
        // inflated into the window. requireNonNull throws if the dialog has no window.
        Window window = editAlertDialog.getWindow();
        TextInputEditText editText = Objects.requireNonNull(window).findViewById(R.id.edit_text_layout_et);
        editText.requestFocus();
        editText.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Other actions return false and keep their
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The name is trimmed before use, so "  Car  " becomes "Car" and an all-space
                    // entry counts as empty.
                    if (editText.getText() != null && !editText.getText().toString().trim().equals("") && editText.getText().toString().trim().length() != 0) {
                        try {
                            // setAlias is called by reflection. If that fails, the label keeps its
                            // old text, but the dialog still closes.
                            bluetoothDevice.getClass().getMethod("setAlias", String.class).invoke(bluetoothDevice, editText.getText().toString().trim());
                            deviceMaterialTextView.setText(editText.getText().toString().trim());
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        editAlertDialog.dismiss();
                        return true;
                    } else {
                        // A blank entry shows the error, clears the field and returns false,
                        // leaving the dialog open.
                        editText.setError(getString(R.string.name_could_not_be_empty));
                        editText.setText("");
                    }
                }
                return false;
            }
        });
    }

    private final BroadcastReceiver broadcastReceiverBluetoothStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE is the default for a missing EXTRA_STATE, so an intent without a
            // state also closes the screen. Finishing on STATE_TURNING_OFF acts before the adapter
            // is fully off.
            int value = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            if (value == Integer.MIN_VALUE || value == BluetoothAdapter.STATE_TURNING_OFF) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, which finishes the activity, so the stop animations apply to that
        // exit.
        overridePendingTransition(R.anim.enter_transition_stop, R.anim.exit_transition_stop);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_connection_modes_switch_btn) {
            // switch mode
            startMode(MainWorkActivity.SWITCH_MODE, bluetoothDevice);
        }else if (id == R.id.activity_connection_modes_controller_btn) {
            // controller mode
            startMode(MainWorkActivity.CONTROLLER_MODE, bluetoothDevice);
        }else if (id == R.id.activity_connection_modes_terminal_btn) {
            // Terminal mode is not started here; it starts from ModeHolder after the rewarded ad
            // closes with a reward.
            showAdLoadingDialog();
        } else if (id == R.id.activity_connection_modes_voice_btn) {
            // voice recognition mode
            startMode(MainWorkActivity.VOICE_MODE, bluetoothDevice);
        } else if (id == R.id.activity_connection_modes_fab) {
            showEditDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_modes);
        // bluetoothDevice must be read before initializeComponents, which uses it for the label
        // and the alias lookup.
        bluetoothDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        initializeComponents();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed only while showing, and before super.onDestroy, so it does not
        // outlive the activity window.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        try {
            // editAlertDialog stays null until the edit dialog is first opened, and the catch
            // absorbs that case.
            editAlertDialog.dismiss();
        } catch (Exception e) {
            //Ignore
        }

        try {
            // unregisterReceiver throws when the receiver is not registered, and the catch logs it
            // instead of ending onDestroy.
            unregisterReceiver(broadcastReceiverBluetoothStateChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
