package com.elvitor.arduinobluetooth;

import android.content.DialogInterface;

import b.b.c.j;
import b.b.c.k;

import c.b.d.u.g;

import java.lang.ref.WeakReference;

/**
 * Shows whether a newer release exists, based on a version code read from remote config with local
 * defaults.
 */
public class Update {

    private final WeakReference<k> reference;
    private g firebaseRemoteConfig;

    public Update(k mActivity) {
        reference = new WeakReference<>(mActivity);
        initializeFirebase();
    }

    private void initializeFirebase() {
        // The defaults map must be filled before it is handed to firebaseRemoteConfig.
        RemoteConfigHashMap.InitializeHashMap();
        firebaseRemoteConfig = g.b();
        firebaseRemoteConfig.d(RemoteConfigHashMap.hashMap);
    }

    public void CheckForUpdate() {
        final long version = firebaseRemoteConfig.c(RemoteConfigHashMap.VERSION_CODE_KEY);
        if (reference == null) return;
        if (reference.get() == null) return;
        final j.a_2 builder = new j.a_2(reference.get());
        final j dialog = builder.a();
        // Only a value strictly above 10 counts as an update. Exactly 10 shows the up-to-date
        // dialog.
        if (version > 10) {
            builder.i(R.string.update_is_available);
            builder.b(R.string.a_new_version);
            //noinspection Convert2Lambda
            builder.f(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    (new ShareRate(reference.get())).Rate();
                }
            });
        } else {
            builder.i(R.string.up_to_date);
            builder.b(R.string.using_latest);
            //noinspection Convert2Lambda
            builder.f(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.a().show();
    }

    /**
     * Uses the same threshold as CheckForUpdate but shows no dialog and needs no activity.
     */
    public boolean checkForUpdate() {
        final long version = firebaseRemoteConfig.c(RemoteConfigHashMap.VERSION_CODE_KEY);
        return version > 10;
    }
}
