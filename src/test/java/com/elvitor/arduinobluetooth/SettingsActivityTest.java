/*
 * Drives SettingsActivity's preference pages in Robolectric. The root list leads to four child
 * fragments, each showing its own title in the toolbar until back is pressed. Both command pages
 * refuse a value that contains a space. The About page shows the version, checks Remote Config for
 * an update, and starts share, rate and profile intents. page returns the fragment now in the
 * settings container, and open clicks a root item by index, then idles so the fragment change
 * completes.
 */
package com.elvitor.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static PreferenceFragmentCompat page(SettingsActivity activity) {
        // Returns whichever fragment is currently in the R.id.settings container, the root or a
        // child page.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static SettingsActivity open(int rootItem) {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Root items are picked by position: 0 General, 1 Switch Mode, 2 Controller Mode, 3 About,
        // as the first test checks.
        page(activity).getPreferenceScreen().getPreference(rootItem).performClick();
        Bluetooth.idle();
        return activity;
    }

    private static SharedPreferences preferencesReadByMainWork(Context context) {
        // Opens the file behind the default shared preferences, named after the package with
        // "_preferences" added, to show that values land where MainWorkActivity reads them.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void rootLeadsToEachPageUnderItsTitleAndBackResetsIt() {
        String[] titles = {"General", "Switch Mode", "Controller Mode", "About"};
        Class<?>[] pages = {SettingsActivity.GeneralFragment.class, SettingsActivity.SwitchModeFragment.class,
                SettingsActivity.ControllerModeFragment.class, SettingsActivity.AboutFragment.class};
        for (int i = 0; i < titles.length; i++) {
            SettingsActivity activity = open(i);
            Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);
            assertEquals(pages[i], page(activity).getClass());
            assertEquals(titles[i], toolbar.getTitle().toString());
            // Back pops the child page and restores the activity's title.
            activity.onBackPressed();
            Bluetooth.idle();
            assertEquals(activity.getString(R.string.title_activity_settings), toolbar.getTitle().toString());
        }
        // After the pages have been opened, 100 is stored under the haptic key in that file.
        assertEquals(100, preferencesReadByMainWork(RuntimeEnvironment.getApplication()).getInt(SettingsActivity.KEY_HAPTIC_FEEDBACK, 0));
    }

    @Test
    public void commandWithASpaceIsRefusedOnBothCommandPages() {
        // Each row is a page title sent in EXTRA_TEXT, which opens that page directly, and one
        // command key on that page.
        String[][] pageKeys = {{"Switch Mode", SettingsActivity.KEY_SWITCH_ON_8}, {"Controller Mode", SettingsActivity.KEY_SWITCH_DOWN}};
        for (String[] pageKey : pageKeys) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                    .putExtra(Intent.EXTRA_TEXT, pageKey[0]);
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            SharedPreferences preferences = preferencesReadByMainWork(activity);
            // "LED ON" must be refused and leave the key absent; "LED_ON" is then stored.
            for (String value : new String[]{"LED ON", "LED_ON"}) {
                page(activity).findPreference(pageKey[1]).performClick();
                Bluetooth.idle();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Bluetooth.idle();
                if (value.contains(" ")) {
                    assertEquals(activity.getString(R.string.no_blank_spaces), ShadowToast.getTextOfLatestToast());
                    assertFalse(preferences.contains(pageKey[1]));
                }
            }
            assertEquals("LED_ON", preferences.getString(pageKey[1], null));
        }
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensPages() {
        SettingsActivity activity = open(3);
        PreferenceFragmentCompat about = page(activity);
        assertEquals("2.7-release", about.findPreference(SettingsActivity.KEY_APP_VERSION).getSummary());
        about.findPreference(SettingsActivity.KEY_APP_VERSION).performClick();
        assertEquals(activity.getString(R.string.up_to_date), dialogTitle());
        about.findPreference(SettingsActivity.KEY_SHARE).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        about.findPreference(SettingsActivity.KEY_RATE).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        about.findPreference(SettingsActivity.KEY_LINKEDIN).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("linkedin.com"));
        // From here on, intents with no matching activity fail, so the same click shows
        // no_app_found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findPreference(SettingsActivity.KEY_LINKEDIN).performClick();
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerRemoteVersionOffersTheUpdateInTheStore() {
        SettingsActivity activity = open(3);
        // With 11 as the remote version-code default, the check reports an update; the previous
        // test, without it, gets up to date.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.<String, Object>singletonMap(RemoteConfigHashMap.VERSION_CODE_KEY, 11L));
        page(activity).findPreference(SettingsActivity.KEY_APP_VERSION).performClick();
        assertEquals(activity.getString(R.string.update_is_available), dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bluetooth.idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
