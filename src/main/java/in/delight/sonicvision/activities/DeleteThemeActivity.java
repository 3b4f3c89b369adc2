/*
 * Lists the custom audio themes kept in default SharedPreferences and deletes the one the user
 * picks. Radio buttons are indexed into two parallel arrays, values taken from the stored set and
 * titles derived from them. The delete button stays disabled until a button is clicked. Deleting
 * removes the theme from both stored sets and wipes its own preference file and its folder under
 * the app's files directory. If the theme was active, it switches to the default theme and reloads
 * sounds, then recreates the activity so the list is rebuilt from the updated preferences.
 */
package in.delight.sonicvision.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import in.delight.sonicvision.R;
import in.delight.sonicvision.common.CommonFunctions;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.utils.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class DeleteThemeActivity extends AppCompatActivity {
    Button deleteThemeButton;
    ViewGroup existingThemesGroup;
    SharedPreferences preferences;
    Set<String> customThemesTitlesSet;
    Set<String> customThemesValuesSet;
    /**
     * Index into customThemesValues/customThemesTitles, set only by a radio button click.
     */
    int selectedThemeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.i("Creating DeleteThemeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_theme);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        existingThemesGroup = findViewById(R.id.radio_group_theme_to_delete);
        deleteThemeButton = findViewById(R.id.button_delete_theme);
        // Disabled until a theme is selected, so the delete handler only runs once selectedThemeId
        // points at a real entry.
        deleteThemeButton.setEnabled(false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // get the sets of customThemesTitles and add all the existing themes
        // to this set
        customThemesTitlesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_set), new HashSet<String>());
        customThemesValuesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set), new HashSet<String>());
        // The array fixes one iteration order of the set; titles are built from it so index i
        // means the same theme in both arrays.
        final String[] customThemesValues = customThemesValuesSet.toArray(new String[customThemesValuesSet.size()]);
        final String[] customThemesTitles = new String[customThemesValues.length];
        for (int i = 0; i < customThemesValues.length; i++) {
            customThemesTitles[i] = CommonFunctions.getThemeTitle(this, customThemesValues[i]);
        }


        // With no custom themes, a disabled placeholder is shown instead; the loop below adds
        // nothing because the arrays are empty.
        if(customThemesValuesSet.isEmpty()) {

            RadioButton r = new RadioButton(this);
            // The placeholder is disabled and has no click listener, so its id -1 is never used as
            // an index.
            r.setId(-1);
            r.setText(getString(R.string.custom_themes_not_available));
            r.setEnabled(false);
            existingThemesGroup.addView(r);
            Timber.i(r.getText().toString());
            deleteThemeButton.setEnabled(false);

        }

        Timber.i("Available custom themes:");
        for (int i = 0; i < customThemesTitles.length; i++) {

            RadioButton r = new RadioButton(this);
            r.setId(i);
            r.setText(customThemesTitles[i]);
            r.setContentDescription(new StringBuilder()
                    .append(customThemesTitles[i]).append(", ")
                    .append(Integer.toString(i+1)).append(" of ")
                    .append(Integer.toString(customThemesTitles.length))
                    .toString());
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedThemeId = v.getId();
                    // The first click on any theme enables deletion; later clicks only change the
                    // selection.
                    deleteThemeButton.setEnabled(true);
                    Timber.i("Selected theme: %s", customThemesTitles[selectedThemeId]);

                }
            });
            existingThemesGroup.addView(r);
            Timber.i(r.getContentDescription().toString());
        }

        deleteThemeButton.setOnClickListener(new View.OnClickListener() {
            // Delete the selectedThemeId theme
            @Override
            public void onClick(View v) {
                try {

                    Timber.i("Deleting the theme: %s", customThemesTitles[selectedThemeId]);

                    Timber.i("Cloaning the themes set into another variable");
                    // Copies are edited and written back because the sets from getStringSet must
                    // not be changed in place.
                    Set<String> cloneOfCustomThemesTitlesSet = new HashSet<String>(customThemesTitlesSet);
                    Set<String> cloneOfCustomThemesValuesSet = new HashSet<String>(customThemesValuesSet);

                    // Remove the selectedThemeId theme from the clone of themes set
                    Timber.i("Removing the selected theme from the cloned set");
                    // The title and value are removed separately because each set holds its own
                    // kind of entry.
                    cloneOfCustomThemesTitlesSet.remove(customThemesTitles[selectedThemeId]);
                    cloneOfCustomThemesValuesSet.remove(customThemesValues[selectedThemeId]);

                    // Write this single change to preferences
                    Timber.i("Writing the changes to the preferences");
                    preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_set), cloneOfCustomThemesTitlesSet).apply();
                    preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_value_set), cloneOfCustomThemesValuesSet).apply();
                    // Clears the theme's own SharedPreferences file, named after its value, before
                    // the backing XML file is deleted below.
                    getSharedPreferences(customThemesValues[selectedThemeId], Context.MODE_PRIVATE).edit().clear().apply();

                    // Delete the file associated with it
                    Timber.i("Deleting the associated theme config file");
                    // Path example: a theme value "Forest" maps to <data
                    // dir>/shared_prefs/Forest.xml.
                    new File(ContextCompat.getDataDir(getBaseContext()) + "/shared_prefs/" +
                            customThemesValues[selectedThemeId] + ".xml").delete();

                    // Checking if the selected theme to delete is the currently active theme
                    Timber.i("Getting current theme");
                    String currentActiveTheme = preferences.getString(getString(R.string.key_current_audio_theme), getString(R.string.key_theme_sonic_delight));

                    Timber.i("Checking whether theme to delete is the currently active theme");
                    // Deleting the active theme would leave the current-theme key naming a theme
                    // that no longer exists, so it is switched back to the default first.
                    if (currentActiveTheme.equals(customThemesValues[selectedThemeId])) {
                        Timber.i("Yes, theme to delete is the currently active theme. Setting default theme as the selected one");
                        // Switch over to the default theme before recreating the activity
                        preferences.edit().putString(getString(R.string.key_current_audio_theme), getString(R.string.key_theme_sonic_delight)).apply();
                        // and let the engines load its sounds, without saving the deleted theme
                        PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(DeleteThemeActivity.this);
                        // Must run before loadPreference so the engine reloads from the freshly
                        // written default key.
                        preferenceEngine.currentAudioTheme = "";
                        preferenceEngine.loadPreference(getString(R.string.key_current_audio_theme));
                        SoundEngine.getInstance(DeleteThemeActivity.this).loadAllSounds();
                    }

                    // Deleting theme folder and containing files
                    Timber.i("Deleting theme folder as well");
                    // Theme assets live in a folder named after the theme value inside the app's
                    // files directory.
                    File folder =  new File(getBaseContext().getFilesDir().getAbsolutePath() + "/" + customThemesValues[selectedThemeId]);
                    try {

                        FileUtils.deleteQuietly(folder);

                    } catch (Exception e) {

                        // Manual recursive delete, used only when deleteQuietly throws.
                        FileUtil.deleteRecursive(folder);

                    }

                    Toast.makeText(getBaseContext(), getString(R.string.message_theme_deleted, customThemesTitles[selectedThemeId]), Toast.LENGTH_SHORT).show();
                    Timber.i("The theme: %s has been deleted", customThemesTitles[selectedThemeId]);

                    setResult(RESULT_OK);
                    Timber.i("Recreating the activity due to the theme deletion");
                    // Recreating reruns onCreate, which rebuilds the radio list from the updated
                    // sets and disables the button again.
                    recreate();

                } catch (Exception e) {

                    // Any failure in the steps above is shown in a toast and logged; steps already
                    // applied before the failure stay applied.
                    String message = String.format("Error: %s with cause: %s. Please report this bug at bugreports@mail.example", e.getMessage(), e.getCause());
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                    Timber.e("Error: %s, with cause: %s", e.getMessage(), e.getCause());

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reports RESULT_OK on the back exit too, the same result a deletion sets.
        setResult(RESULT_OK);
    }
}
