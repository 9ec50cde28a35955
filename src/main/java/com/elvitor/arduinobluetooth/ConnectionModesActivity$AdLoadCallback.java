package com.elvitor.arduinobluetooth;

import app.dialog.ModeHolder;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Load callback of the rewarded ad that the terminal button asks for. Once the ad is loaded it
 * closes the activity's loading dialog and shows the ad, whose callback is a ModeHolder around
 * this.
 */
public class ConnectionModesActivity$AdLoadCallback extends RewardedAdLoadCallback {
    public final ConnectionModesActivity activity;

    public ConnectionModesActivity$AdLoadCallback(ConnectionModesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRewardedAdLoaded() {
        activity.alertDialog.dismiss();
        activity.rewardedAd.show(activity, new ModeHolder(this));
    }
}
