/*
 * Builds the top settings screen from XML and turns its audibility and advanced entries into
 * navigation. A click on either one swaps the activity's R.id.fragment container to a sub-screen
 * and records the swap on the back stack, so Back returns here. onCreate first creates the two
 * sub-fragments, then finds both preferences and gives each a click handler that picks its target
 * by comparing the clicked preference.
 */
package in.delight.sonicvision.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;

public class SettingsPreferenceFragment extends PreferenceFragmentCompat {
    Context mContext;
    Preference audibilitySettingsPref, advancedSettingsPref;
    /**
     * These are created once in onCreate and reused on every click instead of being built anew
     * each time.
     */
    AudibilityMainPreferenceFragment audibilityMainPreferenceFragment;
    AdvancePreferenceFragment advancePreferenceFragment;

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_settings, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        initialiseClasses();
        initialisePreferences();
    }

    private void initialiseClasses() {
        audibilityMainPreferenceFragment = new AudibilityMainPreferenceFragment();
        advancePreferenceFragment = new AdvancePreferenceFragment();
    }

    private void initialisePreferences() {
        // super.onCreate has already triggered onCreatePreferencesFix, so the hierarchy exists
        // here. If a key were absent, findPreference would return null and processPreferenceClick
        // would throw.
        audibilitySettingsPref = findPreference(getString(R.string.key_audibility_settings));
        advancedSettingsPref = findPreference(getString(R.string.key_advanced_settings));

        processPreferenceClick(audibilitySettingsPref);
        processPreferenceClick(advancedSettingsPref);
    }

    private void processPreferenceClick(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.equals(audibilitySettingsPref)) {
                    processAudibilityPreference();
                } else if (preference.equals(advancedSettingsPref)) {
                    processAdvancedSettings();
                }
                // Returning true marks the click as handled even when neither branch matched.
                return true;
            }
        });
    }

    private void processFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment, fragment);
        // Passing a null name records the transaction unnamed, so Back pops it and restores this
        // screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void processAudibilityPreference() {
        processFragment(audibilityMainPreferenceFragment);
    }

    private void processAdvancedSettings() {
        processFragment(advancePreferenceFragment);
    }
}
