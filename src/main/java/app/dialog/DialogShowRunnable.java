/*
 * Builds and shows the connection dialog on the thread that runs it. ConnectThread posts it to the
 * main looper. The dialog is stored in ConnectionManager.alertDialog so the connect thread and
 * onDestroy can dismiss it later.
 */
package app.dialog;

import android.view.Window;
import android.view.WindowManager;

import com.elvitor.arduinobluetooth.ConnectionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogShowRunnable implements Runnable {
    public final MaterialAlertDialogBuilder dialogBuilder;

    public DialogShowRunnable(ConnectionManager.ConnectThread connectThread, MaterialAlertDialogBuilder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public void run() {
        ConnectionManager.alertDialog = dialogBuilder.create();
        ConnectionManager.alertDialog.show();
        if (ConnectionManager.alertDialog != null){
            Window window = ConnectionManager.alertDialog.getWindow();
            if(window!=null){
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // The current attributes are copied first so only width and height change, which
                // shrinks the window to fit the progress row.
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                ConnectionManager.alertDialog.getWindow().setAttributes(lp);
            }
        }
    }
}
