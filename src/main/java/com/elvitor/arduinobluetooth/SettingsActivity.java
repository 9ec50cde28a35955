/*
 * Hosts the settings screen. On a fresh start it puts a root preference list into the settings
 * container, and it swaps in sub-pages as fragments in two ways. A preference that names a
 * fragment class goes through onPreferenceStartFragment, which adds the page to the back stack and
 * sets the title. Otherwise the launching intent's text extra can ask for the switch or controller
 * page directly. The title survives recreation through the saved state, and a back-stack listener
 * resets it once the stack empties. The About page reaches the static ShareRate and Update helpers
 * that onCreate creates and onDestroy clears.
 */
package com.elvitor.arduinobluetooth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Preference keys shared by the XML resources and this code: findPreference looks each one up
     * by this exact value, so changing a key here needs the same change in the matching XML. The
     * switch keys form nine on/off pairs, the unsuffixed pair plus suffixes 1 to 8. The four
     * direction keys are read by ControllerModeFragment, and share, rate, profile and version are
     * read by AboutFragment.
     */
    public static String KEY_SWITCH_ON = "key_switch_on";
    public static String KEY_SWITCH_OFF = "key_switch_off";
    public static String KEY_SWITCH_ON_1 = "key_switch_on_1";
    public static String KEY_SWITCH_OFF_1 = "key_switch_off_1";
    public static String KEY_SWITCH_ON_2 = "key_switch_on_2";
    public static String KEY_SWITCH_OFF_2 = "key_switch_off_2";
    public static String KEY_SWITCH_ON_3 = "key_switch_on_3";
    public static String KEY_SWITCH_OFF_3 = "key_switch_off_3";
    public static String KEY_SWITCH_ON_4 = "key_switch_on_4";
    public static String KEY_SWITCH_OFF_4 = "key_switch_off_4";
    public static String KEY_SWITCH_ON_5 = "key_switch_on_5";
    public static String KEY_SWITCH_OFF_5 = "key_switch_off_5";
    public static String KEY_SWITCH_ON_6 = "key_switch_on_6";
    public static String KEY_SWITCH_OFF_6 = "key_switch_off_6";
    public static String KEY_SWITCH_ON_7 = "key_switch_on_7";
    public static String KEY_SWITCH_OFF_7 = "key_switch_off_7";
    public static String KEY_SWITCH_ON_8 = "key_switch_on_8";
    public static String KEY_SWITCH_OFF_8 = "key_switch_off_8";
    public static String KEY_SWITCH_LEFT = "key_switch_left";
    public static String KEY_SWITCH_UP = "key_switch_up";
    public static String KEY_SWITCH_RIGHT = "key_switch_right";
    public static String KEY_SWITCH_DOWN = "key_switch_down";
    public static String KEY_SWITCH_CHECKBOX = "key_switch_checkbox";
    public static String KEY_HAPTIC_FEEDBACK = "key_haptic_feedback";
    public static String KEY_SHARE = "key_share";
    public static String KEY_RATE = "key_rate";
    public static String KEY_LINKEDIN = "key_linkedin";
    public static String KEY_APP_VERSION = "key_app_version";
    /**
     * Current version release of app
     */
    private static final String CURRENT_APP_VERSION = "2.7-release";
    /**
     * Bundle key under which onSaveInstanceState stores the current title and onCreate reads it
     * back after recreation.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";
    /**
     * These are static so the nested static fragments can reach them. They are replaced on every
     * onCreate, so the About page's click handlers use whichever instances were created last.
     * They are released on onDestroy, so they do not keep a destroyed activity.
     */
    private static ShareRate shareRate;
    private static Update update;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both helpers are cleared together, so between this onDestroy and the next onCreate
        // neither field holds an instance.
        shareRate = null;
        update = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the animation pair applies to any activity transition that super
        // starts, such as finishing when no fragment page is left to pop.
        overridePendingTransition(R.anim.enter_transition_stop, R.anim.exit_transition_stop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        final MaterialToolbar materialToolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(materialToolbar);
        // Only a fresh start adds the root page. After recreation the FragmentManager restores the
        // shown fragments and the back stack itself, so only the title has to be read back from
        // the bundle.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings, new SettingsActivity.SettingsPreferencesFragment());
            transaction.commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }
        //noinspection Convert2Lambda
        final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // An empty back stack means the root page is showing again, so the title set in
                // onPreferenceStartFragment reverts to the default.
                int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
                if (backStackSize == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        };
        // Registered on every onCreate, recreation included, because listeners belong to this
        // activity instance and are not part of the saved state.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Shows the up arrow, whose clicks arrive as android.R.id.home in
            // onOptionsItemSelected.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Each onCreate replaces the helpers of any earlier instance. Both keep only a weak
        // reference to this activity, so the static fields do not pin it in memory.
        shareRate = new ShareRate(this);
        update = new Update(this);
        // The text extra can open one page straight away. "Switch Mode" shows SwitchModeFragment
        // and "Controller Mode" shows ControllerModeFragment; any other value, or no extra, leaves
        // the root page. On a fresh start both the root replace and this one are committed in
        // order, so this page ends up shown. It is not added to the back stack, so back from it
        // leaves the activity instead of returning to the root list.
        final String action = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (action != null) {
            if (action.equals("Switch Mode")) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.settings, new SettingsActivity.SwitchModeFragment());
                transaction.commit();
            } else if (action.equals("Controller Mode")) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.settings, new ControllerModeFragment());
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it pops a sub-page or finishes with the same
        // animation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // True for every item, so no menu selection falls through to the superclass handler.
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference preference) {
        // Instantiate the new Fragment
        final Bundle args = preference.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings, fragment);
        // The transaction is committed only if the back stack allows it. Otherwise the exception below is thrown
        // and the title does not change.
        if (transaction.isAddToBackStackAllowed()) {
            transaction.addToBackStack(null);
            transaction.commit();
            setTitle(preference.getTitle());
            return true;
        }
        throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Because the back stack is restored together with the fragments, saving the title keeps
        // it in step with the page shown after recreation.
        super.onSaveInstanceState(outState);
        // Save current activity title so we can set it again after a configuration change
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    /**
     * Pops one sub-page when the back stack has any. With an empty stack popBackStackImmediate
     * returns false, and the default up navigation runs instead.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // If popBackStackImmediate() reports the navigation as handled, this returns at once. Only otherwise does it
        // fall back to the default up behaviour.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Keep
    public static class AboutFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.about_preferences, rootKey);
            final Preference share, rate, appVersion, linkedIn;
            share = findPreference(KEY_SHARE);
            rate = findPreference(KEY_RATE);
            appVersion = findPreference(KEY_APP_VERSION);
            linkedIn = findPreference(KEY_LINKEDIN);
            //noinspection Convert2Lambda
            linkedIn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opened with ACTION_VIEW so that any app able to handle the address can show
                    // it. If starting fails, a long toast reports that no app was found, and the
                    // click still counts as handled.
                    final Intent mIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.linkedin.com/profile/view?id=example-user"));
                    try {
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.no_app_found, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // The summary shows the version string constant, not a value read from the installed
            // package.
            appVersion.setSummary(CURRENT_APP_VERSION);
            //noinspection Convert2Lambda
            appVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reads the static field at click time, so it uses the Update made by the
                    // latest onCreate, and that instance shows its dialog on its own activity.
                    update.CheckForUpdate();
                    return true;
                }
            });
            //noinspection Convert2Lambda
            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Share and rate go through the static ShareRate in the same way; returning
                    // true marks each click as handled.
                    shareRate.Share();
                    return true;
                }
            });
            //noinspection Convert2Lambda
            rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    shareRate.Rate();
                    return true;
                }
            });
        }
    }

    /**
     * Controller page: the four direction preferences all get a change listener that defers to
     * validateData, so a value containing a space is refused before it is saved.
     */
    @Keep
    public static class ControllerModeFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.controller_mode_preferences, rootKey);
            final Preference left, up, right, down;
            left = findPreference(KEY_SWITCH_LEFT);
            up = findPreference(KEY_SWITCH_UP);
            right = findPreference(KEY_SWITCH_RIGHT);
            down = findPreference(KEY_SWITCH_DOWN);
            //noinspection Convert2Lambda
            down.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The returned boolean decides whether the preference stores newValue; false
                    // keeps the previous value.
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            right.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            up.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            left.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
        }

        /**
         * Only the plain space character is tested. For example, "UP 1" is refused with a long
         * toast, while "UP1" passes, and so would a value holding a tab. newValue must be non-null
         * because toString is called on it directly.
         */
        private boolean validateData(Object newValue) {
            if (newValue.toString().contains(" ")) {
                Toast.makeText(requireContext(), R.string.no_blank_spaces, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    @Keep
    public static class GeneralFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            // No listeners are attached, so values on this page are stored as entered.
            setPreferencesFromResource(R.xml.general_preferences, rootKey);
        }
    }

    /**
     * Root page, added by onCreate on a fresh start. Any entry in settings_preferences that names
     * a fragment class opens its page through onPreferenceStartFragment.
     */
    public static class SettingsPreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        }
    }

    /**
     * Switch page: nine on/off preference pairs, each value checked by validateData before it is
     * stored.
     */
    @Keep
    public static class SwitchModeFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.switch_mode_preferences, rootKey);
            // Local names count from 1 while key suffixes start with the unsuffixed pair: swOn1
            // uses KEY_SWITCH_ON, swOn2 uses KEY_SWITCH_ON_1, and so on up to swOn9 with
            // KEY_SWITCH_ON_8. Every key must be present in switch_mode_preferences, because each
            // result is dereferenced without a null check.
            final Preference swOn1 = findPreference(KEY_SWITCH_ON);
            final Preference swOff1 = findPreference(KEY_SWITCH_OFF);
            final Preference swOn2 = findPreference(KEY_SWITCH_ON_1);
            final Preference swOff2 = findPreference(KEY_SWITCH_OFF_1);
            final Preference swOn3 = findPreference(KEY_SWITCH_ON_2);
            final Preference swOff3 = findPreference(KEY_SWITCH_OFF_2);
            final Preference swOn4 = findPreference(KEY_SWITCH_ON_3);
            final Preference swOff4 = findPreference(KEY_SWITCH_OFF_3);
            final Preference swOn5 = findPreference(KEY_SWITCH_ON_4);
            final Preference swOff5 = findPreference(KEY_SWITCH_OFF_4);
            final Preference swOn6 = findPreference(KEY_SWITCH_ON_5);
            final Preference swOff6 = findPreference(KEY_SWITCH_OFF_5);
            final Preference swOn7 = findPreference(KEY_SWITCH_ON_6);
            final Preference swOff7 = findPreference(KEY_SWITCH_OFF_6);
            final Preference swOn8 = findPreference(KEY_SWITCH_ON_7);
            final Preference swOff8 = findPreference(KEY_SWITCH_OFF_7);
            final Preference swOn9 = findPreference(KEY_SWITCH_ON_8);
            final Preference swOff9 = findPreference(KEY_SWITCH_OFF_8);
            //noinspection Convert2Lambda
            swOff9.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn9.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff8.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn8.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOff1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
            //noinspection Convert2Lambda
            swOn1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return validateData(newValue);
                }
            });
        }

        /**
         * Same rule as the controller page: any space in the string form of the new value shows a
         * toast and returns false, so the preference keeps its old value. For example, "A 1" is
         * refused and "A1" is stored.
         */
        private boolean validateData(Object newValue) {
            if (newValue.toString().contains(" ")) {
                Toast.makeText(requireContext(), R.string.no_blank_spaces, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

}
