/*
 * Decides whether a newer release exists by reading a version code from Firebase Remote Config,
 * whose in-app defaults come from RemoteConfigHashMap, and comparing it with the fixed threshold
 * 10. CheckForUpdate turns that comparison into a dialog on the weakly held activity, offering the
 * store page through ShareRate when the value is higher. checkForUpdate returns the same
 * comparison as a boolean. Both methods read the config instance that the constructor stores
 * through initializeFirebase.
 */
package com.elvitor.arduinobluetooth;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;

public class Update {

    private final WeakReference<AppCompatActivity> reference;
    private FirebaseRemoteConfig firebaseRemoteConfig;

    public Update(AppCompatActivity mActivity) {
        reference = new WeakReference<>(mActivity);
        initializeFirebase();
    }

    private void initializeFirebase() {
        // Runs before the map is passed on as defaults; getLong returns the default for a key
        // until another value has been activated.
        RemoteConfigHashMap.InitializeHashMap();
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(RemoteConfigHashMap.hashMap);
    }

    public void CheckForUpdate() {
        final long version = firebaseRemoteConfig.getLong(RemoteConfigHashMap.VERSION_CODE_KEY);
        if (reference == null) return;
        if (reference.get() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(reference.get());
        final AlertDialog dialog = builder.create();
        // Strictly greater than 10: a value of 11 shows the update dialog, while 10 or less shows
        // the up-to-date dialog.
        if (version > 10) {
            builder.setTitle(R.string.update_is_available);
            builder.setMessage(R.string.a_new_version);
            //noinspection Convert2Lambda
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    (new ShareRate(reference.get())).Rate();
                }
            });
        } else {
            builder.setTitle(R.string.up_to_date);
            builder.setMessage(R.string.using_latest);
            //noinspection Convert2Lambda
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Same comparison without any dialog or activity, so it still answers after the activity is
     * gone.
     */
    public boolean checkForUpdate() {
        final long version = firebaseRemoteConfig.getLong(RemoteConfigHashMap.VERSION_CODE_KEY);
        return version > 10;
    }
}
