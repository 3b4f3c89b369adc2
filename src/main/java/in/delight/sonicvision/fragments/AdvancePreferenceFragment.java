/*
 * Shows the advanced settings screen, whose one handled entry is a factory reset. A click on that
 * entry opens a confirmation dialog. Confirming wipes the default preferences, the four built-in
 * theme preference files, every preference file listed in the stored theme set and all top-level
 * entries of the app data directory. It then makes the shared PreferenceEngine and SoundEngine
 * reload, so they match the emptied storage. A PreferenceChangeListener is registered on the
 * default preferences only while the fragment is resumed.
 */
package in.delight.sonicvision.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.listeners.PreferenceChangeListener;
import in.delight.sonicvision.utils.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class AdvancePreferenceFragment extends PreferenceFragmentCompat {

    private Context mContext;

    private PreferenceEngine preferenceEngine;

    private PreferenceChangeListener preferenceChangeListener;

    private SoundEngine soundEngine;

    /**
     * The default shared preferences, used both for reading the theme set and for registering the
     * listener.
     */
    private SharedPreferences preferences;

    // Now define all the preferences.
    private Preference resetPref;

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_advance, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate runs first because it leads to onCreatePreferencesFix, which inflates the
        // hierarchy that initialisePreferences searches.
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Initialise all the classes first.
        initialiseClasses();

        // Initialise all the preferences.
        initialisePreferences();
    }

    private void initialiseClasses() {
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferenceEngine = PreferenceEngine.getInstance(mContext);
        soundEngine = SoundEngine.getInstance(mContext);

        preferenceChangeListener = new PreferenceChangeListener(mContext, getClass().getName());
    }

    private void initialisePreferences() {
        // pref_advance must contain a preference with this key; otherwise findPreference returns
        // null and setting the click listener fails.
        resetPref = findPreference(getString(R.string.key_reset_factory));

        // Set the onPreferenceClickListener on all the preferences.
        setPreferenceClickListener(resetPref);
    }

    private void setPreferenceClickListener(final Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {

                // Only the reset entry has an action, and returning true marks every click as
                // handled.
                if (pref.equals(resetPref)) {
                    processResetPreferenceClick();
                }

                return true;
            }
        });
    }

    private void processResetPreferenceClick() {

        // If the user clicks on the Reset Preference then, 1st ask for the confirmation.
        AlertDialog.Builder builder;
        // Lollipop and later get the Material alert dialog theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mContext);
        }

        builder.setTitle(getString(R.string.dialog_reset_title))
                .setMessage(getString(R.string.dialog_reset_message))
                .setPositiveButton(getString(R.string.dialog_reset_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Okay so the user really wants a fresh clean shiny app.
                        // So the time has come.
                        // Prepare for factory reset...

                        clearPreferences();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_reset_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Performs the factory reset. The set of theme preference file names is read before anything
     * is cleared, because it lives in the default preferences that the next step empties. An
     * absent set yields an empty HashSet, so only the built-in theme files are cleared.
     */
    private void clearPreferences() {

        // First get all the entry values.
        Set<String> entryValues = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set),
                new HashSet<String>());

        // Now clear all the preferences of all the themes and finally the main preferences.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();

        mContext.getSharedPreferences(getString(R.string.key_theme_sonic_delight),
                Context.MODE_PRIVATE).edit().clear().commit();

        mContext.getSharedPreferences(getString(R.string.key_theme_voiceover),
                Context.MODE_PRIVATE).edit().clear().commit();

        mContext.getSharedPreferences(getString(R.string.key_theme_talkback),
                Context.MODE_PRIVATE).edit().clear().commit();

        mContext.getSharedPreferences(getString(R.string.key_theme_samsung_voice_assistant),
                Context.MODE_PRIVATE).edit().clear().commit();

        // For each listed name, the preference file is cleared through the API, and then its XML
        // file under shared_prefs in the data directory is deleted.
        for (String prefsName : entryValues) {
            mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit();
            new File(ContextCompat.getDataDir(mContext) + "/shared_prefs/" + prefsName + ".xml").delete();
        }

        // Now remove all files in the data directory using the commons-io library.
        try {
            // Deletes every top-level entry of the data directory; if deleteQuietly throws,
            // FileUtil.deleteRecursive is tried on that entry instead. listFiles returns null when
            // the directory cannot be listed. The resulting exception, like any other here, is
            // shown as a long toast, and the reset then continues with reloading.
            for (File file : ContextCompat.getDataDir(mContext).listFiles()) {
                try {
                    FileUtils.deleteQuietly(file);
                } catch (Exception e) {
                    FileUtil.deleteRecursive(file);
                }
            }
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Now load the preferences again and reload the sounds.
        preferenceEngine.loadAllPreferences();
        // Reloading after the wipe makes both singletons drop values held from before;
        // loadAllSounds also unloads the old samples first.
        soundEngine.loadAllSounds();

        // Finally notify the user that the factory reset is done.
        Toast.makeText(mContext, getString(R.string.toast_factory_reset_confirmation),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered while the screen is visible and removed in onPause, so
        // changes made while the screen is paused do not reach it.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
}
