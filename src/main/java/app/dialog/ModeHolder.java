package app.dialog;

import com.elvitor.arduinobluetooth.ConnectionModesActivity;
import com.elvitor.arduinobluetooth.ConnectionModesActivity.AdLoadCallback;
import com.elvitor.arduinobluetooth.MainWorkActivity;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

/**
 * The rewarded ad's callback. It stores the given load callback in a final field, marks the
 * activity rewarded when the reward is earned, and opens terminal mode once the ad closes after a
 * reward. The superclass constructor takes no arguments.
 */
public class ModeHolder extends RewardedAdCallback {
    public final AdLoadCallback loadCallback;

    public ModeHolder(AdLoadCallback loadCallback) {
        super();
        this.loadCallback = loadCallback;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        loadCallback.activity.hasRewarded = true;
    }

    @Override
    public void onRewardedAdClosed() {
        ConnectionModesActivity activity = loadCallback.activity;
        if (activity.hasRewarded) {
            activity.startMode(MainWorkActivity.TERMINAL_MODE, activity.bluetoothDevice);
        }
    }
}
