/*
 * Holds one Bluetooth socket, its input stream and the connecting dialog in static fields shared
 * across the app, and runs the blocking connect and read work on background threads. ConnectThread
 * posts a non-cancelable connecting dialog to the main thread and opens an insecure RFCOMM socket
 * to the given address. On failure it toasts and finishes the calling activity; on success it
 * dismisses the dialog and stores the socket. When fromWhere is 457 it also fetches the socket's
 * input stream and sends message 426 to its handler, and InputReaderThread forwards each chunk
 * read from that stream as message 112.
 */
package com.elvitor.arduinobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.DialogShowRunnable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class ConnectionManager extends AppCompatActivity {

    /**
     * Set by ConnectThread through setBluetoothSocket after a successful connect, and null until
     * then.
     */
    private static BluetoothSocket bluetoothSocket;

    public static BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    public static void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        ConnectionManager.bluetoothSocket = bluetoothSocket;
    }

    /**
     * Assigned only by ConnectThread on the fromWhere 457 path. InputReaderThread reads it without
     * a null check, so that thread must start after message 426 has arrived.
     */
    private static InputStream inputStream;

    /**
     * One connecting dialog shared by DialogShowRunnable, ConnectThread and onDestroy. Each
     * dismissal also resets it to null, so a later dismiss is skipped.
     */
    public static AlertDialog alertDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog still open when the activity is destroyed, so it does not outlive the
        // window it was attached to.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Loops until it is interrupted, a read returns zero or less, or a read throws, and sends each
     * non-empty read to the handler.
     */
    public static class InputReaderThread extends Thread {
        public Handler handler;
        public byte buffer[];
        public int bytes = 0;

        public InputReaderThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            // The interrupt flag is checked only between reads. A read that is blocked waiting for
            // data ends only when that read fails, which is handled in the catch below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A fresh array is needed for each read because the array itself goes out as
                    // message.obj. Reusing one array would let the next read overwrite bytes the
                    // handler has not yet consumed.
                    buffer = new byte[1024];
                    bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        Message message = handler.obtainMessage();
                        // bytes were read from the device
                        message.what = 112;
                        message.arg1 = bytes;
                        message.arg2 = -1;
                        // Only the first arg1 bytes are valid: if the device sends 5 bytes, arg1
                        // is 5 and the other 1019 slots stay zero.
                        message.obj = buffer;
                        handler.sendMessage(message);
                    } else {
                        // read returns -1 at end of stream, which ends the loop and the thread.
                        break;
                    }
                } catch (IOException e) {
                    // A dropped or closed connection throws on every read, so it ends the loop too.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public static class ConnectThread extends Thread {

        /**
         * This instance field shadows the outer static socket. Neither constructor sets it, so it
         * is null unless assigned before start(); a preset socket skips the connect step and
         * counts as success.
         */
        public BluetoothSocket bluetoothSocket;
        public Handler handler;

        public final BluetoothAdapter bluetoothAdapter;
        public final String deviceAddress;
        public boolean connectionResult = true;
        public final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Held weakly so a long connect does not keep a finished activity alive. With no activity
         * left, the dialog step is skipped and the failure path returns early.
         */
        public final WeakReference<AppCompatActivity> activityWeakReference;
        public final int fromWhere;

        public ConnectThread(AppCompatActivity activityReference, Handler handler, String deviceAddress, BluetoothAdapter bluetoothAdapter, int fromWhere) {
            this.activityWeakReference = new WeakReference<>(activityReference);
            this.deviceAddress = deviceAddress;
            this.bluetoothAdapter = bluetoothAdapter;
            this.handler = handler;
            this.fromWhere = fromWhere;
        }

        /**
         * Leaves handler null, so this form fits only callers whose fromWhere is not 457, because
         * that branch sends through the handler.
         */
        public ConnectThread(AppCompatActivity activityReference, String deviceAddress, BluetoothAdapter bluetoothAdapter, int fromWhere) {
            this.activityWeakReference = new WeakReference<>(activityReference);
            this.deviceAddress = deviceAddress;
            this.bluetoothAdapter = bluetoothAdapter;
            this.fromWhere = fromWhere;
        }

        @Override
        public void run() {
            super.run();
            if (activityWeakReference.get() != null) {
                Context context = activityWeakReference.get();
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(30, 30, 30, 30);
                linearLayout.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                lps.gravity = Gravity.CENTER;
                linearLayout.setLayoutParams(lps);

                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
                progressBar.setPadding(0, 0, 30, 0);
                progressBar.setLayoutParams(lps);

                LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                lpb.gravity = Gravity.CENTER;

                TextView status = new TextView(context);
                status.setText(R.string.connecting);
                status.setTextSize(16);
                status.setLayoutParams(lpb);

                linearLayout.addView(progressBar);
                linearLayout.addView(status);

                MaterialAlertDialogBuilder connectionBuilder = new MaterialAlertDialogBuilder(activityWeakReference.get());

                // not cancelable, custom view instead of a layout resource
                connectionBuilder.setCancelable(false);
                connectionBuilder.setView(linearLayout);

                // Dialogs must be shown from the main thread, so the builder is handed to
                // DialogShowRunnable there rather than shown here.
                new Handler(context.getMainLooper()).post(new DialogShowRunnable(this, connectionBuilder));
            }

            if (bluetoothSocket == null) {
                try {
                    // Creating the socket does not connect it. connect() below blocks this thread
                    // until the link is up, or throws IOException.
                    bluetoothSocket = bluetoothAdapter.getRemoteDevice(deviceAddress).createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled first because a running discovery slows down
                    // connection attempts.
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothSocket.connect();
                } catch (IOException e) {
                    // connectionResult starts as true, so only a thrown IOException marks a
                    // failure.
                    // The socket that failed to connect is closed, not leaked.
                    connectionResult = false;
                    try {
                        if (bluetoothSocket != null) bluetoothSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }else {
                connectionResult = true;
            }

            // On failure the dialog is dismissed and the toast is posted to the UI thread, since a
            // Toast needs a looper thread. The activity that started the connect is then finished.
            if (!connectionResult) {
                if (activityWeakReference.get() == null)
                    return;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                activityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityWeakReference.get(), R.string.failed_to_connect, Toast.LENGTH_SHORT).show();
                    }
                });
                activityWeakReference.get().finish();
            } else {
                // Posted behind DialogShowRunnable, so the dialog is dismissed even when the
                // connection is made before the main thread has shown it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    }
                });
                // The socket is stored before the 457 branch because that branch reads it back
                // through the getter.
                ConnectionManager.setBluetoothSocket(bluetoothSocket);
                // request that needs continuous reading from the device
                if(fromWhere == 457) {

                    InputStream tmpInputStream = null;

                    try {
                        tmpInputStream = ConnectionManager.getBluetoothSocket().getInputStream();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // If getInputStream threw, no message 426 is sent and the static stream keeps
                    // its previous value.
                    if (tmpInputStream != null) {
                        ConnectionManager.inputStream = tmpInputStream;
                        Message message = handler.obtainMessage();
                        // input stream is connected
                        message.what = 426;
                        handler.sendMessage(message);
                    }
                }
            }

        }
    }
}
