/*
 * Runs one Bluetooth session screen in one of four modes chosen by an Intent extra: a directional
 * controller, nine named switches, a text terminal, or speech input. onCreate reads the mode and
 * the device, opens the preferences file, builds that mode's views and listeners in
 * initializeComponents, and starts a ConnectThread when a device was passed. The send, sendCommand
 * and sendVoiceData paths all end in sendData, which writes a string's bytes to the socket fetched
 * from ConnectionManager. Buttons name preference keys, and the strings stored under those keys
 * are what is sent. In terminal mode a static Handler carries connect and receive messages back to
 * the history list on the UI thread.
 */
package com.elvitor.arduinobluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Extends ConnectionManager, whose static getBluetoothSocket and nested ConnectThread and
 * InputReaderThread provide the link. The mode constants are compared with the EXTRA_TEXT integer
 * read in onCreate. The two handler constants are the message codes the terminal Handler switches
 * on.
 */
public class MainWorkActivity extends ConnectionManager {
    /**
     * The four mode values are only tested for equality, so their numbers carry no order or range.
     * A new mode needs its own distinct value and a branch in both initializeComponents and
     * initializeClickListeners.
     */
    public static final int CONTROLLER_MODE = 564;
    public static final int SWITCH_MODE = 839;
    public static final int TERMINAL_MODE = 457;
    public static final int VOICE_MODE = 929;

    /**
     * Tags the speech recognizer launch so onActivityResult can tell its result apart from any
     * other.
     */
    private static final int VOICE_REQUEST_CODE = 936;

    /**
     * Message.what codes for the terminal Handler: RECEIVED carries a byte[] in obj and its valid
     * length in arg1, while CONNECTED uses no payload here.
     */
    public static final int HANDLER_RECEIVED = 112;
    public static final int HANDLER_CONNECTED = 426;

    /**
     * Static, so every instance of this activity shares it. Only the terminal branch of
     * initializeComponents assigns it, and initializeConnection passes it on only in that mode.
     */
    private static Handler handler;
    /**
     * Read only when Utils.isAndroidMOrAbove() is true. It is refreshed in initializeComponents
     * and again in onResume.
     */
    private boolean isGrantedRecordPermission = false;
    /**
     * Set once from Update.checkForUpdate during setup, and read when the options menu is built to
     * show or hide the update item.
     */
    private boolean isUpdateAvailable = false;
    /**
     * One of the four mode constants, taken from the launching Intent. It decides which views are
     * looked up, so the view fields of the other modes stay null.
     */
    private int workMode;

    private AppCompatImageButton voiceButton;
    private MaterialTextView textView;
    
    /**
     * Label k of the nine is saved under preference key device(k+1), while button k sends
     * KEY_SWITCH_ON_k and KEY_SWITCH_OFF_k, with no suffix for k = 0. For example, switchTextView3
     * is saved as device4 and switchCompatButton3 sends KEY_SWITCH_ON_3.
     */
    private AppCompatButton switchCompatButton, switchCompatButton1, switchCompatButton2, switchCompatButton3, switchCompatButton4, switchCompatButton5, switchCompatButton6, switchCompatButton7, switchCompatButton8;
    private MaterialTextView switchTextView, switchTextView1, switchTextView2, switchTextView3, switchTextView4, switchTextView5, switchTextView6, switchTextView7, switchTextView8;
    /**
     * Controller buttons exist only in controller mode. They show a hold by swapping their
     * background between the pressed and normal drawables, not through the view's pressed state.
     */
    private AppCompatImageButton upButton, leftButton, rightButton, downButton;
    private FloatingActionButton sendButton;

    /**
     * Terminal-mode views. commands backs arrayAdapter, so each add needs notifyDataSetChanged
     * before it appears. Entries starting with > are lines sent and entries starting with < are
     * text received.
     */
    private TextInputEditText editText;
    private ListView listView;
    private ArrayList<String> commands;
    private ArrayAdapter<String> arrayAdapter;

    /**
     * Loaded once in initializeComponents and shared by all four controller buttons.
     */
    private Drawable pressed, normal;

    private View desiredModeView;
    private CoordinatorLayout rootCoordinateLayout;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Taken from the Intent's EXTRA_DEVICE. When it is null, no connection is started, no state
     * receiver is registered and onDestroy skips the disconnect.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * A local cache only: each method that uses it first reloads it from
     * ConnectionManager.getBluetoothSocket(), so the socket held there is the one that counts.
     */
    private BluetoothSocket bluetoothSocket;
    /**
     * Reader thread started on HANDLER_CONNECTED. It is assigned only in terminal mode and is
     * interrupted in disconnect.
     */
    private Thread connectedThread;
    private SharedPreferences sharedPreferences;
    /**
     * Hardware address of bluetoothDevice, handed to ConnectThread. It is set only when a device
     * exists.
     */
    private String address;
    private Vibrator vibrator;
    /**
     * Helpers built with this activity. Update supplies isUpdateAvailable, and the menu items call
     * into both helpers.
     */
    private Update update;
    private ShareRate shareRate;

    /**
     * Called from onDestroy only when a device was given. The socket is closed before the thread
     * is interrupted. Outside terminal mode connectedThread stays null, so interrupt throws and
     * the single catch absorbs it after the close has already run.
     */
    private void disconnect() {
        bluetoothSocket = ConnectionManager.getBluetoothSocket();
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
                connectedThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initializeClickListeners() {
        // Listeners are attached only for the current mode, because the views of the other modes
        // were never looked up and are null.
        if (workMode == VOICE_MODE) {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Utils.isAndroidMOrAbove() on, the launch is gated by the RECORD_AUDIO
                    // grant cached in isGrantedRecordPermission. Below that check the recognizer
                    // starts without it. Both branches clear the previous text and build the same
                    // free-form request in the default locale.
                    if (Utils.isAndroidMOrAbove()) {
                        if (isGrantedRecordPermission) {
                            textView.setText("");
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                            try {
                                // The result returns to onActivityResult under VOICE_REQUEST_CODE.
                                // A device with no activity for the recognizer action throws
                                // ActivityNotFoundException, which is answered with a toast and a
                                // log line.
                                startActivityForResult(intent, VOICE_REQUEST_CODE);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.device_not_supported, Toast.LENGTH_LONG).show();
                                Log.d("MainWorkActivity: ", "Device is not supported!" + e.toString());
                            }
                        } else {
                            // No permission request is made here; the mic-off icon set in
                            // initializeComponents and onResume already shows the denied state.
                            Toast.makeText(getApplicationContext(), R.string.mic_perm_not_granted, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        textView.setText("");
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        try {
                            startActivityForResult(intent, VOICE_REQUEST_CODE);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.device_not_supported, Toast.LENGTH_LONG).show();
                            Log.d("MainWorkActivity: ", "Device is not supported!" + e.toString());
                        }
                    }
                }
            });
        }

        if (workMode == TERMINAL_MODE) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Terminal sends go through sendCommand, which also echoes the line into the
                    // history list.
                    sendCommand();
                }
            });
        }

        if (workMode == CONTROLLER_MODE) {
            // Controller buttons keep sending their command while held down
            leftButton.setOnTouchListener(new View.OnTouchListener() {
                // Re-posts itself every 2 ms until ACTION_UP removes it, so the command is sent
                // about 500 times per second while the button is held.
                // ACTION_CANCEL, as when the window is torn down, removes it too.
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // send looks up the string stored under this key. A blank one shows the
                        // settings Snackbar instead of writing anything.
                        send(SettingsActivity.KEY_SWITCH_LEFT);
                        repeatHandler.postDelayed(this, 2);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change state. All other actions
                    // are consumed without effect.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // If a repeat is already running for this button, a second down is
                            // swallowed, so each button keeps one runnable chain at most.
                            if (repeatHandler != null) return true;
                            // The Handler is bound to the looper of the thread delivering touch
                            // events, so the repeated sends run on that same thread.
                            repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                            repeatHandler.postDelayed(repeatRunnable, 2);
                            vibrate();
                            leftButton.setBackground(pressed);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (repeatHandler == null) return true;
                            // removeCallbacks runs before the field is cleared, so no queued run
                            // is left to use a null handler. An up with no repeat running returns
                            // early without vibrating or changing the background.
                            repeatHandler.removeCallbacks(repeatRunnable);
                            repeatHandler = null;
                            vibrate();
                            leftButton.setBackground(normal);
                            break;
                    }
                    // Returning true for every action consumes the whole gesture, so the button
                    // gets no click or long-press events.
                    return true;
                }
            });

            // Uses the same hold-to-repeat scheme as the left button, sending the up key every 2
            // ms and swapping the background on press and release.
            upButton.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_UP);
                        repeatHandler.postDelayed(this, 2);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (repeatHandler != null) return true;
                            repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                            repeatHandler.postDelayed(repeatRunnable, 2);
                            vibrate();
                            upButton.setBackground(pressed);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (repeatHandler == null) return true;
                            repeatHandler.removeCallbacks(repeatRunnable);
                            repeatHandler = null;
                            vibrate();
                            upButton.setBackground(normal);
                            break;
                    }
                    return true;
                }
            });

            // Uses the same hold-to-repeat scheme for the right key.
            rightButton.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_RIGHT);
                        repeatHandler.postDelayed(this, 2);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (repeatHandler != null) return true;
                            repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                            repeatHandler.postDelayed(repeatRunnable, 2);
                            vibrate();
                            rightButton.setBackground(pressed);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (repeatHandler == null) return true;
                            repeatHandler.removeCallbacks(repeatRunnable);
                            repeatHandler = null;
                            vibrate();
                            rightButton.setBackground(normal);
                            break;
                    }
                    return true;
                }
            });

            // Uses the same hold-to-repeat scheme for the down key.
            downButton.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_DOWN);
                        repeatHandler.postDelayed(this, 2);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (repeatHandler != null) return true;
                            repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                            repeatHandler.postDelayed(repeatRunnable, 2);
                            vibrate();
                            downButton.setBackground(pressed);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (repeatHandler == null) return true;
                            repeatHandler.removeCallbacks(repeatRunnable);
                            repeatHandler = null;
                            vibrate();
                            downButton.setBackground(normal);
                            break;
                    }
                    return true;
                }
            });
        }

        if (workMode == SWITCH_MODE) {
            // Tapping a label opens the rename dialog. The number passed is one more than the
            // label's field suffix and selects the device1 to device9 preference key.
            switchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(1, switchTextView);
                }
            });

            switchTextView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(2, switchTextView1);
                }
            });

            switchTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(3, switchTextView2);
                }
            });

            switchTextView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(4, switchTextView3);
                }
            });

            switchTextView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(5, switchTextView4);
                }
            });

            switchTextView5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(6, switchTextView5);
                }
            });

            switchTextView6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(7, switchTextView6);
                }
            });

            switchTextView7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(8, switchTextView7);
                }
            });

            switchTextView8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(9, switchTextView8);
                }
            });

            // With the checkbox setting on, a switch repeats its "on" command while held;
            // otherwise each release toggles between the "on" and "off" commands
            switchCompatButton.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The checkbox setting is read on every touch event, so a change made in
                    // settings applies from the next event without rebuilding the listeners.
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                // A zero delay makes the runnable run on the next pass of the
                                // looper and re-post itself at once. The on command is therefore
                                // sent as often as the looper reaches it, with no 2 ms gap like
                                // the controller repeat.
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                // In hold mode the pressed state only mirrors the finger and is
                                // cleared on release, so it leaves no toggle state behind.
                                switchCompatButton.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            // Lifting the finger or a cancel ends the repeat; the jitter of a held
                            // finger does not.
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        // In toggle mode, the view's pressed state stores the switch state, and
                        // only ACTION_UP acts on it. A switch shown pressed sends "off" and is
                        // cleared. Otherwise it sends "on" and is shown pressed.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // With no device passed in, the release is ignored and the shown state
                            // is kept.
                            if (bluetoothDevice == null) return true;
                            if (switchCompatButton.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF);
                                vibrate();
                                switchCompatButton.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON);
                                vibrate();
                                switchCompatButton.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Behaves like the first switch, using the _1 keys. Its toggle branch has no device
            // check, so it still flips state without a device; send writes nothing when there is
            // no socket.
            switchCompatButton1.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_1);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton1.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton1.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton1.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_1);
                                vibrate();
                                switchCompatButton1.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_1);
                                vibrate();
                                switchCompatButton1.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _2 keys.
            switchCompatButton2.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_2);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton2.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton2.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton2.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_2);
                                vibrate();
                                switchCompatButton2.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_2);
                                vibrate();
                                switchCompatButton2.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _3 keys.
            switchCompatButton3.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_3);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton3.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton3.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton3.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_3);
                                vibrate();
                                switchCompatButton3.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_3);
                                vibrate();
                                switchCompatButton3.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _4 keys.
            switchCompatButton4.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_4);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton4.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton4.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton4.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_4);
                                vibrate();
                                switchCompatButton4.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_4);
                                vibrate();
                                switchCompatButton4.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _5 keys.
            switchCompatButton5.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_5);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton5.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton5.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton5.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_5);
                                vibrate();
                                switchCompatButton5.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_5);
                                vibrate();
                                switchCompatButton5.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _6 keys.
            switchCompatButton6.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_6);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton6.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton6.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton6.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_6);
                                vibrate();
                                switchCompatButton6.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_6);
                                vibrate();
                                switchCompatButton6.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _7 keys.
            switchCompatButton7.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_7);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton7.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton7.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton7.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_7);
                                vibrate();
                                switchCompatButton7.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_7);
                                vibrate();
                                switchCompatButton7.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as switchCompatButton1, using the _8 keys.
            switchCompatButton8.setOnTouchListener(new View.OnTouchListener() {
                private final Runnable repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        send(SettingsActivity.KEY_SWITCH_ON_8);
                        repeatHandler.postDelayed(this, 0);
                    }
                };

                private Handler repeatHandler;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (sharedPreferences.getBoolean(SettingsActivity.KEY_SWITCH_CHECKBOX, false)) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (repeatHandler != null) return true;
                                repeatHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                                repeatHandler.postDelayed(repeatRunnable, 0);
                                switchCompatButton8.setPressed(true);
                                vibrate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (repeatHandler == null) return true;
                                repeatHandler.removeCallbacks(repeatRunnable);
                                repeatHandler = null;
                                switchCompatButton8.setPressed(false);
                                vibrate();
                                break;
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (switchCompatButton8.isPressed()) {
                                send(SettingsActivity.KEY_SWITCH_OFF_8);
                                vibrate();
                                switchCompatButton8.setPressed(false);
                            } else {
                                send(SettingsActivity.KEY_SWITCH_ON_8);
                                vibrate();
                                switchCompatButton8.setPressed(true);
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds the view tree for the current mode. It must run after onCreate has set workMode,
     * bluetoothDevice and sharedPreferences. It ends by attaching listeners, which need the views
     * it looks up.
     */
    private void initializeComponents() {
        rootCoordinateLayout = findViewById(R.id.activity_main_work_cl);

        if (workMode == SWITCH_MODE) {
            // Mode layouts are inflated with the root as parent but not attached. They take its
            // layout params and are added exactly once, after the mode branches.
            desiredModeView = getLayoutInflater().inflate(R.layout.switch_mode_layout, rootCoordinateLayout, false);
            switchCompatButton = desiredModeView.findViewById(R.id.switch_mode_btn_main);
            switchCompatButton1 = desiredModeView.findViewById(R.id.switch_mode_btn_main1);
            switchCompatButton2 = desiredModeView.findViewById(R.id.switch_mode_btn_main2);
            switchCompatButton3 = desiredModeView.findViewById(R.id.switch_mode_btn_main3);
            switchCompatButton4 = desiredModeView.findViewById(R.id.switch_mode_btn_main4);
            switchCompatButton5 = desiredModeView.findViewById(R.id.switch_mode_btn_main5);
            switchCompatButton6 = desiredModeView.findViewById(R.id.switch_mode_btn_main6);
            switchCompatButton7 = desiredModeView.findViewById(R.id.switch_mode_btn_main7);
            switchCompatButton8 = desiredModeView.findViewById(R.id.switch_mode_btn_main8);

            switchTextView = desiredModeView.findViewById(R.id.switch_mode_tv_main);
            switchTextView1 = desiredModeView.findViewById(R.id.switch_mode_tv_main1);
            switchTextView2 = desiredModeView.findViewById(R.id.switch_mode_tv_main2);
            switchTextView3 = desiredModeView.findViewById(R.id.switch_mode_tv_main3);
            switchTextView4 = desiredModeView.findViewById(R.id.switch_mode_tv_main4);
            switchTextView5 = desiredModeView.findViewById(R.id.switch_mode_tv_main5);
            switchTextView6 = desiredModeView.findViewById(R.id.switch_mode_tv_main6);
            switchTextView7 = desiredModeView.findViewById(R.id.switch_mode_tv_main7);
            switchTextView8 = desiredModeView.findViewById(R.id.switch_mode_tv_main8);

            // Each label shows its saved name. Until the rename dialog stores one, it falls back
            // to the numbered default string.
            switchTextView.setText(sharedPreferences.getString("device1", getString(R.string.device_1)));
            switchTextView1.setText(sharedPreferences.getString("device2", getString(R.string.device_2)));
            switchTextView2.setText(sharedPreferences.getString("device3", getString(R.string.device_3)));
            switchTextView3.setText(sharedPreferences.getString("device4", getString(R.string.device_4)));
            switchTextView4.setText(sharedPreferences.getString("device5", getString(R.string.device_5)));
            switchTextView5.setText(sharedPreferences.getString("device6", getString(R.string.device_6)));
            switchTextView6.setText(sharedPreferences.getString("device7", getString(R.string.device_7)));
            switchTextView7.setText(sharedPreferences.getString("device8", getString(R.string.device_8)));
            switchTextView8.setText(sharedPreferences.getString("device9", getString(R.string.device_9)));
        }
        
        else if (workMode == CONTROLLER_MODE) {
            desiredModeView = getLayoutInflater().inflate(R.layout.controller_mode_layout, rootCoordinateLayout, false);
            leftButton = desiredModeView.findViewById(R.id.controller_mode_btn_ll_main);
            upButton = desiredModeView.findViewById(R.id.controller_mode_btn_lu_main);
            rightButton = desiredModeView.findViewById(R.id.controller_mode_btn_lr_main);
            downButton = desiredModeView.findViewById(R.id.controller_mode_btn_ld_main);
        }
        
        else if (workMode == TERMINAL_MODE) {
            desiredModeView = getLayoutInflater().inflate(R.layout.terminal_mode_layout, rootCoordinateLayout, false);
            listView = desiredModeView.findViewById(R.id.list_view_terminal_layout);
            editText = desiredModeView.findViewById(R.id.edit_text_terminal_layout);
            sendButton = desiredModeView.findViewById(R.id.send_btn_terminal_layout);
            // Each activity instance starts with a new, empty history, and nothing here saves it
            // across recreation.
            commands = new ArrayList<>();
            arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, commands);
            listView.setAdapter(arrayAdapter);
            
            // Created on the current thread's looper, which during onCreate is the main thread, so
            // handleMessage may update the list views directly.
            handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case HANDLER_RECEIVED:
                            byte[] readBuf = (byte[]) message.obj;
                            int dataLength = message.arg1;
                            // Only the first arg1 bytes are decoded, using the platform default
                            // charset. For example, a buffer holding OK followed by leftover bytes
                            // with arg1 = 2 becomes the entry <OK.
                            String readMessage = new String(readBuf, 0, dataLength);
                            commands.add("<" + readMessage);
                            arrayAdapter.notifyDataSetChanged();
                            break;
                        case HANDLER_CONNECTED:
                            // The reader thread is given this same handler. connectedThread is
                            // what disconnect later interrupts.
                            connectedThread = new Thread(new ConnectionManager.InputReaderThread(handler));
                            connectedThread.start();
                            Log.e("BT", "HANDLER_CONNECTED");
                            break;
                    }
                    // super.handleMessage runs for every message, including unknown codes, and the
                    // base Handler implementation does nothing with them.
                    super.handleMessage(message);
                }
            };
        }
        
        else if (workMode == VOICE_MODE) {
            desiredModeView = getLayoutInflater().inflate(R.layout.voice_mode_layout, rootCoordinateLayout, false);
            voiceButton = desiredModeView.findViewById(R.id.voice_mode_btn_voice);
            textView = desiredModeView.findViewById(R.id.voice_mode_tv);

            // The icon shows whether speech can be launched: mic off while RECORD_AUDIO is not
            // granted, and mic on when it is granted or when Utils.isAndroidMOrAbove() is false.
            if (Utils.isAndroidMOrAbove()) {
                isGrantedRecordPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (!isGrantedRecordPermission) {
                    voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_off_24));
                } else {
                    voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_24));
                }
            } else {
                voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_24));
            }
        }

        rootCoordinateLayout.addView(desiredModeView);

        // The Bluetooth state receiver is registered only when a device exists. onDestroy
        // unregisters it under the same condition, so the two checks must stay paired.
        if (bluetoothDevice != null) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(broadcastReceiverBluetoothStateChanged, intentFilter);
        }
        // The remaining setup runs in every mode, though the two drawables are used only by the
        // controller buttons.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        update = new Update(this);
        shareRate = new ShareRate(this);
        // Computed during onCreate, so the value is set before the options menu is first built and
        // read.
        isUpdateAvailable = update.checkForUpdate();
        pressed = ContextCompat.getDrawable(this, R.drawable.custom_rectangle_button_pressed);
        normal = ContextCompat.getDrawable(this, R.drawable.custom_rectangle_button_normal);
        // Listeners go on last because they capture the views and drawables assigned above.
        initializeClickListeners();
    }

    /**
     * The connect work runs on a new thread, off the UI thread. Only terminal mode passes the
     * Handler, since only that mode handles connect and receive messages; the other constructor
     * takes none.
     */
    private void initializeConnection() {
        ConnectionManager.ConnectThread connectThread;
        if (workMode == TERMINAL_MODE) {
            connectThread = new ConnectionManager.ConnectThread(this, handler, address, bluetoothAdapter, workMode);
        } else {
            connectThread = new ConnectionManager.ConnectThread(this, address, bluetoothAdapter, workMode);
        }
        new Thread(connectThread).start();
    }

    /**
     * what is a preference key, not the payload. For example, send(KEY_SWITCH_LEFT) looks up the
     * string saved for that key. A blank or whitespace-only value shows the Snackbar. A non-blank
     * value is written only when ConnectionManager holds a socket, and otherwise nothing happens.
     */
    private void send(String what) {
        bluetoothSocket = ConnectionManager.getBluetoothSocket();
        String data = sharedPreferences.getString(what, "");
        // A null result is dropped silently, without the Snackbar.
        if (data == null) return;
        if (data.trim().isEmpty()) {
            showSnackBar(what);
        } else {
            if (bluetoothSocket != null) {
                sendData(data);
            }
        }
    }

    /**
     * The typed line is echoed to the list and the field is cleared even when no socket exists.
     * The bytes are written and haptic feedback is given only when a socket is present. Without a
     * device the echo label, like the title, falls back to the unknown-device string.
     */
    private void sendCommand() {
        bluetoothSocket = ConnectionManager.getBluetoothSocket();
        // requireNonNull turns a null Editable into an exception rather than a silent skip.
        String data = Objects.requireNonNull(editText.getText()).toString();
        
        if (data.trim().isEmpty()) {
            editText.setError(getString(R.string.write_here_first));
        } else {
            // The original untrimmed text is both echoed and sent; trim only decides emptiness.
            // For a device named Robot and input hello, the entry is >Robot: hello.
            String string = ">" + (bluetoothDevice != null ? bluetoothDevice.getName() : getString(R.string.unknown_device)) + ": " + data;
            commands.add(string);
            arrayAdapter.notifyDataSetChanged();
            editText.setText("");
            // Scrolls to the new last entry. getCount() - 1 is at least 0 here because an item was
            // just added.
            listView.smoothScrollToPosition(arrayAdapter.getCount() - 1);
            if (bluetoothSocket != null) {
                sendData(data);
                vibrate();
            }
        }
    }

    /**
     * Callers check for a socket first. The string becomes bytes in the platform default charset
     * with no terminator added, so any line ending must be part of the stored or typed text. A
     * write failure shows the error and finishes the activity, and onDestroy then tears down the
     * session.
     */
    private void sendData(String data) {
        bluetoothSocket = ConnectionManager.getBluetoothSocket();
        byte[] msgBuffer = data.getBytes();
        try {
            bluetoothSocket.getOutputStream().write(msgBuffer);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error) + e, Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Blank recognizer text gets a short toast and nothing is sent. Otherwise the text goes out
     * exactly as recognized, and only when a socket exists.
     */
    private void sendVoiceData(String command) {
        bluetoothSocket = ConnectionManager.getBluetoothSocket();
        if (command.trim().isEmpty()) {
            Toast.makeText(this, R.string.went_erong, Toast.LENGTH_SHORT).show();
            return;
        }
        if (bluetoothSocket != null) {
            sendData(command);
        }
    }

    /**
     * Renames one switch: the typed name is saved under device plus deviceNumber and shown on the
     * label passed in. For example, deviceNumber 4 writes device4, which initializeComponents
     * later reads for switchTextView3.
     */
    private void showEditDialog(final int deviceNumber, final MaterialTextView materialTextView) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
        materialAlertDialogBuilder.setTitle(materialTextView.getText());
        // Because the dialog is not cancelable, it closes only through Cancel or a valid Done.
        // Cancel has an empty listener and relies on the dialog dismissing itself.
        materialAlertDialogBuilder.setCancelable(false);
        materialAlertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        materialAlertDialogBuilder.setView(R.layout.edit_text_layout);
        final AlertDialog alertDialog = materialAlertDialogBuilder.create();
        // The dialog is shown before the lookup because its custom layout is inflated only when
        // the dialog is created and shown.
        alertDialog.show();
        final TextInputEditText textInputEditText = Objects.requireNonNull(alertDialog.getWindow()).findViewById(R.id.edit_text_layout_et);
        textInputEditText.requestFocus();
        // The Utils input filter applies to every character typed or pasted into the name field.
        textInputEditText.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
        textInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The trimmed text must be non-empty and the raw length at most 10. The length
                    // check counts spaces, so "  Kitchen  " at 11 characters is rejected although
                    // its trimmed value would be 7.
                    if (textInputEditText.getText() != null && !textInputEditText.getText().toString().trim().equals("") && textInputEditText.length() != 0) {
                        if (textInputEditText.length() > 10) {
                            textInputEditText.setError(getString(R.string.name_could_not_be_more_than_10_char));
                            textInputEditText.setText("");
                            // Returning false after an error keeps the dialog open, showing the
                            // error over the cleared field.
                            return false;
                        }
                        // apply writes asynchronously. The label is set from the same trimmed
                        // text, so the screen and the stored value agree.
                        sharedPreferences.edit()
                                .putString("device" + deviceNumber
                                        , textInputEditText.getText().toString().trim())
                                .apply();
                        materialTextView.setText(textInputEditText.getText().toString().trim());
                        alertDialog.dismiss();
                        return true;
                    } else {
                        textInputEditText.setError(getString(R.string.name_could_not_be_empty));
                        textInputEditText.setText("");
                    }
                }
                // Actions other than Done, and a failed empty-name check, return false so the
                // editor keeps its default handling.
                return false;
            }
        });
    }

    private void showSnackBar(final String what) {
        // Only the four controller keys map to Controller Mode; every other key, including all
        // switch keys, maps to Switch Mode. That text reaches SettingsActivity as EXTRA_TEXT when
        // Set is tapped.
        final String snackBarName = what.equals(SettingsActivity.KEY_SWITCH_LEFT) || what.equals(SettingsActivity.KEY_SWITCH_UP) || what.equals(SettingsActivity.KEY_SWITCH_RIGHT) || what.equals(SettingsActivity.KEY_SWITCH_DOWN) ? "Controller Mode" : "Switch Mode";
        // LENGTH_INDEFINITE keeps the bar up until its action is used or it is dismissed or
        // replaced.
        final Snackbar snackbar = Snackbar.make(rootCoordinateLayout, R.string.no_data_to_send, Snackbar.LENGTH_INDEFINITE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, snackBarName);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_transition_start, R.anim.exit_transition_start);
            }
        };

        snackbar.setAction(R.string.set, onClickListener);
        snackbar.show();
    }
    
    /**
     * The duration in ms comes from KEY_HAPTIC_FEEDBACK and defaults to 100. From
     * Utils.isAndroidOOrAbove() on, a one-shot VibrationEffect at default amplitude is used;
     * before that, the older vibrate(long). Any exception, such as createOneShot rejecting a
     * stored duration of 0, is printed and the vibration is skipped.
     */
    private void vibrate() {
        try {
            if (!vibrator.hasVibrator()) return;
            int millis = sharedPreferences.getInt(SettingsActivity.KEY_HAPTIC_FEEDBACK, 100);
            if (Utils.isAndroidOOrAbove()) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(millis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful recognizer result with data is handled; a cancel or any other request
        // code is ignored.
        if (requestCode == VOICE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The first entry of EXTRA_RESULTS is the recognizer's top match. It is shown, sent,
            // and acknowledged with a vibration, which happens even when nothing is written.
            String command = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            textView.setText(command);
            sendVoiceData(command);
            vibrate();
        }
    }

    /**
     * Registered in initializeComponents only when a device exists. STATE_OFF ends the screen, and
     * so does a missing EXTRA_STATE, because ERROR is also the default. Intermediate states such
     * as STATE_TURNING_OFF are ignored.
     */
    private final BroadcastReceiver broadcastReceiverBluetoothStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int action = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (action == BluetoothAdapter.STATE_OFF || action == BluetoothAdapter.ERROR) {
                onBackPressed();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first. The mode view is then removed, and the closing
        // animation replaces the default transition.
        rootCoordinateLayout.removeAllViews();
        overridePendingTransition(R.anim.enter_transition_stop, R.anim.exit_transition_stop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_work);

        setSupportActionBar(findViewById(R.id.activity_main_work_toolbar));
        // A missing extra falls back to switch mode.
        workMode = getIntent().getIntExtra(Intent.EXTRA_TEXT, SWITCH_MODE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        String alias = null;

        // The alias is read reflectively; the device name is the fallback
        if (bluetoothDevice != null) {
            try {
                Method method = bluetoothDevice.getClass().getMethod("getAlias");
                try {
                    // Any reflection failure is printed and leaves alias null, so the title falls
                    // back below.
                    alias = (String) method.invoke(bluetoothDevice);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // The title uses a non-null alias first, then the device name, then the unknown-device
        // string when no device came with the Intent.
        Objects.requireNonNull(getSupportActionBar()).setTitle(alias == null ? bluetoothDevice != null ? bluetoothDevice.getName() : getString(R.string.unknown_device) : alias);
        // Preferences are opened before initializeComponents, which reads the switch labels from
        // them. The file name follows the default-preferences pattern of package name plus
        // _preferences.
        sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        if (bluetoothDevice != null) {
            // address is set only with a device, and initializeConnection uses it only under the
            // same condition.
            address = bluetoothDevice.getAddress();
        }

        // View setup must come before initializeConnection, because the terminal Handler passed to
        // ConnectThread is created there.
        initializeComponents();

        if (bluetoothDevice != null) {
            initializeConnection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The update item is visible only when the check in initializeComponents found an update.
        menu.findItem(R.id.update).setVisible(isUpdateAvailable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (bluetoothDevice != null) {
            // Mirrors the registration condition in initializeComponents; unregistering a receiver
            // that was never registered throws.
            unregisterReceiver(broadcastReceiverBluetoothStateChanged);
            disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The ids are tested with separate ifs rather than else-if, and after any matching action
        // the item is always passed on to super.
        if (id == R.id.update) {
            update.CheckForUpdate();
        }
        if (id == R.id.share) {
            shareRate.Share();
        }
        if (id == R.id.rate) {
            shareRate.Rate();
        }
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (id == R.id.help) {
            shareRate.Help();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is refreshed on every resume, so a permission granted or revoked in system
        // settings while away is shown. voiceButton exists only in voice mode, so the mode check
        // guards against a null view.
        if (workMode == VOICE_MODE) {
            if (Utils.isAndroidMOrAbove()) {
                isGrantedRecordPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (!isGrantedRecordPermission) {
                    voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_off_24));
                } else {
                    voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_24));
                }
            } else {
                voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_twotone_mic_24));
            }
        }
    }
}
