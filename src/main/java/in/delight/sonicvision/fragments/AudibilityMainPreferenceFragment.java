/*
 * Builds the audibility settings screen from an XML resource and wires its entries to actions. The
 * theme entries launch activities for creating, exporting and deleting themes, or a file picker
 * for importing a zipped theme. The event entries swap sub-fragments into the host activity. The
 * current-theme list joins default themes from resource arrays with custom theme keys kept as
 * string sets in the default SharedPreferences. That list is rebuilt whenever a create, import or
 * delete result comes back through onActivityResult. Importing unpacks the picked zip under the
 * app's files directory, copies the theme's preference file into shared_prefs and records the new
 * theme key.
 */
package in.delight.sonicvision.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;
import in.delight.sonicvision.activities.CreateThemeActivity;
import in.delight.sonicvision.activities.DeleteThemeActivity;
import in.delight.sonicvision.activities.ExportThemeActivity;
import in.delight.sonicvision.common.CommonFunctions;
import in.delight.sonicvision.common.CommonVariables;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.listeners.PreferenceChangeListener;
import in.delight.sonicvision.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

import timber.log.Timber;

/**
 * This class is responsible for creating and setting up the Themes and Music Events preferences
 */

public class AudibilityMainPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Set from getActivity() in onCreate; every later step uses it for resources, toasts, dialogs
     * and file paths.
     */
    private Context mContext;
    private SharedPreferences preferences;
    private PreferenceChangeListener preferenceChangeListener;
    private PreferenceEngine preferenceEngine;
    private SoundEngine soundEngine;

    /**
     * Looked up by key in initialisePreferences; the click handlers compare against these exact
     * instances to decide which action to run.
     */
    private Preference audibilityVolumePref, currentAudioThemePref, toggleEventsPref, exportAudioThemePref, createAudioThemePref, eventsSoundPref, eventsPlayPref, browseAudioThemePref, deleteAudioThemePref;

    /**
     * Each sub-fragment is created once in initialiseClasses, so every click on the same entry
     * puts that same instance back into the container.
     */
    private AudibillityEventsToggleFragment audibillityEventsToggleFragment;
    private AudibilityEventsSoundsFragment audibilityEventsSoundsFragment;
    private AudibilityEventsPlayFragment audibilityEventsPlayFragment;

    /**
     * Filled by populateAudioThemes; allThemeTitles and allThemeValues stay index-aligned, because
     * ListPreference pairs entries and entry values by position.
     */
    private CharSequence[] defaultThemeTitles, defaultThemeValues;
    private Set<String> customThemesTitlesSet, customThemesValuesSet;
    private List<CharSequence> allThemeTitles, allThemeValues;

    /**
     * Distinct codes let onActivityResult tell which launched activity or picker is returning.
     */
    private final int CREATE_THEME_REQUEST_CODE = 902, EXPORT_THEME_REQUEST_CODE = 903, BROWSE_THEME_REQUEST_CODE = 904, IMPORT_THEME_REQUEST_CODE = 905, DELETE_THEME_REQUEST_CODE = 906;


    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        // Inflates the preference hierarchy, so findPreference in initialisePreferences can
        // resolve the keys.
        setPreferencesFromResource(R.xml.pref_audibility_main, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: initialiseClasses sets preferences before populateAudioThemes reads
        // it. The summary listener must exist before initialisePreferences, because
        // bindPreferenceSummaryToValue calls that listener field directly.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        initialiseClasses();
        initialiseSummaryBinderListener();
        initialisePreferences();
        populateAudioThemes((ListPreference) currentAudioThemePref);
    }


    private void initialiseClasses() {
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferenceEngine = PreferenceEngine.getInstance(mContext);
        soundEngine = SoundEngine.getInstance(mContext);
        // Registered on the shared preferences only between onResume and onPause.
        preferenceChangeListener = new PreferenceChangeListener(mContext, this.getClass().getName());
        audibillityEventsToggleFragment = new AudibillityEventsToggleFragment();
        audibilityEventsSoundsFragment = new AudibilityEventsSoundsFragment();
        audibilityEventsPlayFragment = new AudibilityEventsPlayFragment();
    }


    private void initialisePreferences() {
        // Every key must exist in pref_audibility_main, since the helpers below call methods on
        // each result without a null check.
        audibilityVolumePref = findPreference(getString(R.string.key_audibility_volume));
        currentAudioThemePref = findPreference(getString(R.string.key_current_audio_theme));
        createAudioThemePref = findPreference(getString(R.string.key_create_audio_theme));
        exportAudioThemePref = findPreference(getString(R.string.key_export_audio_theme));
        browseAudioThemePref = findPreference(getString(R.string.key_import_audio_theme));
        deleteAudioThemePref = findPreference(getString(R.string.key_delete_audio_theme));
        toggleEventsPref = findPreference(getString(R.string.key_toggle_events));
        eventsSoundPref = findPreference(getString(R.string.key_events_sounds));
        eventsPlayPref = findPreference(getString(R.string.key_play_events));

        // Shows the stored volume as the summary right away and keeps it updated on change.
        bindPreferenceSummaryToValue(audibilityVolumePref);
        // The same helper serves all four theme entries; it matches each preference by equality
        // against the fields to pick its handler.
        setThemePreferenceClickListener(createAudioThemePref);
        setThemePreferenceClickListener(exportAudioThemePref);
        setThemePreferenceClickListener(browseAudioThemePref);
        setThemePreferenceClickListener(deleteAudioThemePref);
        setPreferenceClickListener(toggleEventsPref);
        setPreferenceClickListener(eventsSoundPref);
        setPreferenceClickListener(eventsPlayPref);
    }


    /**
     * Fills the theme list with the default themes followed by the custom themes
     *
     * @param listPreference The list preference which is to be updated
     */
    private void populateAudioThemes(ListPreference listPreference) {
        // Defaults come first, so their positions in the list never depend on which custom themes
        // exist.
        defaultThemeTitles = getResources().getStringArray(R.array.pref_audio_themes_list_titles);
        defaultThemeValues = getResources().getStringArray(R.array.pref_audio_themes_list_values);
        // A new empty set is the fallback, so a device with no custom themes lists only the
        // defaults.
        customThemesTitlesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_set), new HashSet<String>());
        customThemesValuesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set), new HashSet<String>());

        allThemeTitles = new ArrayList<>();
        allThemeValues = new ArrayList<>();

        for(CharSequence title: defaultThemeTitles) allThemeTitles.add(title);
        for(CharSequence value: defaultThemeValues) allThemeValues.add(value);

        // Titles are derived from each stored key, not read from the stored title set. Both loops
        // walk the same unchanged set, so title i matches value i. For example, two defaults plus
        // custom {"k"} give entries [t1, t2, title(k)] and values [v1, v2, "k"].
        for(String customThemeValue: customThemesValuesSet) allThemeTitles.add(CommonFunctions.getThemeTitle(mContext, customThemeValue));
        for(String customThemeValue: customThemesValuesSet) allThemeValues.add(customThemeValue);

        // Sized arrays let toArray fill them without allocating new ones.
        listPreference.setEntries(allThemeTitles.toArray(new CharSequence[allThemeTitles.size()]));
        listPreference.setEntryValues(allThemeValues.toArray(new CharSequence[allThemeValues.size()]));

        // Re-running the summary binder makes the summary match the new entries, for example after
        // a theme is added or removed.
        bindPreferenceSummaryToValue(currentAudioThemePref);
    }


    /**
     * Attaches one of four click actions depending on which field the preference equals. A
     * preference matching none of them gets no listener, and the same preference is returned
     * either way.
     */
    private Preference setThemePreferenceClickListener(Preference preference) {
        if (preference.equals(createAudioThemePref)) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(mContext, CreateThemeActivity.class);
                    Timber.i("Starting CreateThemeIntent");
                    startActivityForResult(intent, CREATE_THEME_REQUEST_CODE);
                    return true;
                }
            });
        } else if (preference.equals(exportAudioThemePref)) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(mContext, ExportThemeActivity.class);
                    Timber.i("Starting ExportTheme intent");
                    startActivityForResult(intent, EXPORT_THEME_REQUEST_CODE);
                    return true;
                }
            });
        } else if (preference.equals(browseAudioThemePref)) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Timber.i("Starting the theme importing process");

                    // Asks for both storage permissions together; the picker opens only when every
                    // one is granted, otherwise a rationale alert is shown.
                    Dexter.withActivity(getActivity())
                            .withPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if(report.areAllPermissionsGranted()) {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        // Accepts any file type; the chosen file's name is only
                                        // checked later, during import.
                                        intent.setType("*/*");
                                        Toast.makeText(mContext, getString(R.string.message_browse_theme), Toast.LENGTH_SHORT).show();
                                        Timber.i("Starting the intent to pick the theme");
                                        startActivityForResult(intent, BROWSE_THEME_REQUEST_CODE);
                                    } else {
                                        CommonFunctions.showPermissionRationaleAlert(getActivity(), getString(R.string.message_storage_permission_required));
                                    }
                                }
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    // Lets the system permission dialog go ahead instead of
                                    // stopping the request at the rationale step.
                                    token.continuePermissionRequest();
                                }
                            }).check();
                    // The click counts as handled at once; the permission outcome arrives later in
                    // the listener.
                    return true;
                }
            });
        } else if (preference.equals(deleteAudioThemePref)) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(mContext, DeleteThemeActivity.class);
                    Timber.i("Starting the intent to delete the theme");
                    startActivityForResult(intent, DELETE_THEME_REQUEST_CODE);
                    return true;
                }
            });
        }
        return preference;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Changes made elsewhere are only observed while this screen is in the resumed state.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }


    @Override
    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful create, the list is rebuilt only when the user taps OK on the dialog.
        if(requestCode==CREATE_THEME_REQUEST_CODE&&resultCode== Activity.RESULT_OK)  {
            AlertDialog.Builder builder;
            // Material alert styling is available from API 21; older devices fall back to the
            // default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(mContext);
            }
            builder.setMessage(getString(R.string.message_themes_list_updated))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           populateAudioThemes((ListPreference) currentAudioThemePref);
                        }
                    }).show();

        } else if(requestCode==EXPORT_THEME_REQUEST_CODE&&resultCode== Activity.RESULT_OK)  {

        } else if(requestCode==BROWSE_THEME_REQUEST_CODE&&resultCode== Activity.RESULT_OK&&data!=null)  {
            Timber.i("Import theme request code is received");
            // getData() carries the content URI of the file the user picked.
            processThemeImporting(data.getData());

        } else if(requestCode==DELETE_THEME_REQUEST_CODE)  {
            // Rebuilt whatever the result code, so the list also reflects a delete flow that ended
            // without RESULT_OK.
            populateAudioThemes((ListPreference) currentAudioThemePref);
        }
    }


    /**
     * The outer try catches failures in opening the stream or reading the file name. The inner try
     * keeps the stream open while unpacking and closes it in finally on both success and error.
     */
    private void processThemeImporting(Uri selectedFile) {
        try {
            final InputStream inputStream = mContext.getContentResolver().openInputStream(selectedFile);
            String themeFileName = FileUtil.getFileName(mContext, selectedFile);
            // The folder is named after the picked file with the theme extension removed. For
            // example, "x" followed by themeExtention unpacks into filesDir/x.
            final File zipExtracted = new File(mContext.getFilesDir().getAbsolutePath() + "/" + themeFileName.replace(CommonVariables.themeExtention, ""));
            try {
                // Rejects names that resolve outside filesDir, such as ones containing "../". A
                // name that reduces to filesDir itself also fails, since the check needs a
                // trailing separator.
                if (!isInsideDirectory(mContext.getFilesDir(), zipExtracted)) {
                    throw new IOException("Invalid theme file name: " + themeFileName);
                }
                // Returning null from the mapper skips that entry, so zip entries whose paths
                // would land outside zipExtracted are never written.
                ZipUtil.unpack(inputStream, zipExtracted, new NameMapper() {
                    @Override
                    public String map(String name) {
                        return isInsideDirectory(zipExtracted, new File(zipExtracted, name)) ? name : null;
                    }
                });
                // Pauses for 300 ms after unpacking before building the path to the extracted
                // preference file.
                Thread.sleep(300);
                // The preference file is expected to share the theme's base name, with
                // themesPreferencesExtention in place of themeExtention, inside the unpacked
                // folder.
                File preferenceFileExtracted = new File(zipExtracted + "/" + themeFileName.replace(CommonVariables.themeExtention, CommonVariables.themesPreferencesExtention));
                // shared_prefs under the app data directory is where Android keeps
                // SharedPreferences XML files.
                File sharedPrefsDir = new File(ContextCompat.getDataDir(mContext).getAbsolutePath() + "/shared_prefs/");
                File preferenceFileTarget = new File(sharedPrefsDir, preferenceFileExtracted.getName());
                // Both the source inside the unpacked folder and the target under shared_prefs
                // must resolve inside their own directories; otherwise the import stops with an
                // error.
                if (!isInsideDirectory(zipExtracted, preferenceFileExtracted) || !isInsideDirectory(sharedPrefsDir, preferenceFileTarget)) {
                    throw new IOException("Invalid theme file name: " + themeFileName);
                }
                Timber.i("Copying the preference file: %s", preferenceFileExtracted.getAbsolutePath());
                // copyFile overwrites an existing file of the same name, so importing a theme
                // again replaces its stored settings.
                FileUtils.copyFile(preferenceFileExtracted, preferenceFileTarget);
                Thread.sleep(100);
                Timber.i("Proceeding for the final tasks for the theme importing such as preference saving etc.");

                // The theme key is the preference file's name without its extension; it becomes
                // the entry value in the theme list.
                String themeKey = preferenceFileExtracted.getName().replace(CommonVariables.themesPreferencesExtention, "");
                String themeTitle = CommonFunctions.getThemeTitle(mContext, themeKey);

                // Android's documentation says a set returned by getStringSet must not be
                // modified. Copying into new HashSets lets the added entry be saved as a fresh
                // set.
                Set<String> titlesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_set), new HashSet<String>());
                Set<String> valuesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set), new HashSet<String>());
                Set<String> finalTitlesSet = new HashSet<>();
                Set<String> finalValuesSet = new HashSet<>();

                for(String title: titlesSet) finalTitlesSet.add(title);
                for(String value: valuesSet) finalValuesSet.add(value);

                // HashSet ignores duplicates, so re-importing a theme with the same key and title
                // leaves the stored sets unchanged.
                finalTitlesSet.add(themeTitle);
                finalValuesSet.add(themeKey);

                // commit() writes synchronously, so both sets are stored before the dialog's OK
                // rebuilds the list from them.
                preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_set), finalTitlesSet).commit();
                preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_value_set), finalValuesSet).commit();

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }
                // The list is refreshed only after the user confirms the dialog naming the
                // imported theme.
                builder.setMessage(getString(R.string.message_theme_imported, themeTitle))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                populateAudioThemes((ListPreference) currentAudioThemePref);
                            }
                        }).show();
                Timber.i("Theme is imported");
            } catch (Exception e) {
                // Any failure, including a rejected path or a missing preference file, is logged
                // and its message shown as a toast.
                Timber.e("Error: %s with cause: %s", e.getMessage(), e.getCause());
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } catch (Exception e) {
            Timber.e("Error: %s with cause: %s", e.getMessage(), e.getCause());
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
     * separator stops a sibling like "/a/files2" from matching "/a/files" and rejects the
     * directory itself. If canonicalisation fails, the file is treated as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * One shared handler per entry; it compares the clicked preference with the fields to choose
     * which sub-fragment to show.
     */
    private void setPreferenceClickListener(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.equals(toggleEventsPref)) {
                    processFragment(audibillityEventsToggleFragment);
                } else if (preference.equals(eventsSoundPref)) {
                    processFragment(audibilityEventsSoundsFragment);
                } else if (preference.equals(eventsPlayPref)) {
                    processFragment(audibilityEventsPlayFragment);
                }
                return true;
            }
        });
    }


    /**
     * Replaces whatever sits in the activity's R.id.fragment container. Adding to the back stack
     * lets Back return to this screen.
     */
    private void processFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    // Used for updating the preference summaries when their values change
    private Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener;
    /**
     * For list preferences, the summary becomes the entry paired with the new value; a value not
     * in the list gives index -1 and clears the summary. Other preferences show the raw string.
     */
    private void initialiseSummaryBinderListener() {
        bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();
                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);

                    // Runs only for the current-theme list when the new value differs from the
                    // engine's current theme. The summary was already set above, so the toast
                    // names the newly chosen theme.
                    if (listPreference.getKey().equals(getString(R.string.key_current_audio_theme))&&!stringValue.equals(preferenceEngine.currentAudioTheme)) {
                        Toast.makeText(mContext, getString(R.string.message_changing_theme, listPreference.getSummary()), Toast.LENGTH_SHORT).show();
                        Timber.i("%s", mContext.getString(R.string.message_changing_theme, listPreference.getSummary()));
                        Timber.i("Recreating the activity due to theme change");
                    }

                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
                }
                // Returning true accepts the change, so the new value is saved.
                return true;
            }
        };
    }


    /**
     * Sets the listener and then calls it once with the stored string, defaulting to "". Bound
     * preferences must therefore store strings, since getString reads the value as one.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        bindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
