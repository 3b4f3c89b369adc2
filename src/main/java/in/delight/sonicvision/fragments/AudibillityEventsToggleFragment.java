/*
 * Shows the audibility event toggles screen, inflated from an XML resource, and passes changes in
 * the default shared preferences to a PreferenceChangeListener built from the activity and this
 * class's name. The listener is registered in onResume and removed in onPause, so callbacks arrive
 * only while the screen is in the foreground. onCreate fills both fields, and the lifecycle always
 * runs it before onResume.
 */
package in.delight.sonicvision.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceManager;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;
import in.delight.sonicvision.listeners.PreferenceChangeListener;

public class AudibillityEventsToggleFragment extends PreferenceFragmentCompat {
    private SharedPreferences preferences;
    private PreferenceChangeListener preferenceChangeListener;

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_audibility_toggle_events, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferenceChangeListener = new PreferenceChangeListener(getActivity(), getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // weakly. A listener held only in a local variable could be collected and stop receiving
        // changes.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This undoes the registration in onResume, so edits made while the screen is paused or
        // after it is gone reach no listener.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    private void processFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
