/*
 * Lets the user create a custom audio theme by typing a name and picking an existing theme,
 * built-in or custom, as its base. onCreate merges the built-in theme titles and values from
 * resources with the custom ones stored in default SharedPreferences into two parallel lists. It
 * shows one radio button per entry, using the list index as the button id. The create button
 * builds the new theme from the chosen base's value, then adds the name to both stored
 * custom-theme sets. Finally it returns RESULT_OK and finishes.
 */
package in.delight.sonicvision.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import in.delight.sonicvision.R;
import in.delight.sonicvision.common.CommonFunctions;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.keys.SoundKeys;
import in.delight.sonicvision.keys.SwitchKeys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class CreateThemeActivity extends AppCompatActivity {
    EditText themeName;
    Button createTheme;
    ViewGroup themeBaseRadioGroup;
    SharedPreferences preferences;
    /**
     * Both sets come straight from getStringSet, so they are only read and copied, never changed
     * in place.
     */
    Set<String> customThemesTitlesSet;
    Set<String> customThemesValuesSet;
    CharSequence[] defaultThemeTitles;
    CharSequence[] defaultThemeValues;
    List<CharSequence> allThemeTitles;
    List<CharSequence> allThemeValues;
    /**
     * Index into allThemeTitles/allThemeValues, written by the radio buttons' click listener; it
     * keeps its default of 0 until one is clicked.
     */
    int selectedThemeId;

    PreferenceEngine preferenceEngine;
    SwitchKeys switchKeys;
    SoundKeys soundKeys;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.i("Creating CreateThemeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_theme);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Timber.i("Getting the instance of the PreferenceEngine");
        preferenceEngine = PreferenceEngine.getInstance(this);
        Timber.i("Got the instance of PreferenceEngine with the hashCode: %s", Integer.toString(preferenceEngine.hashCode()));

        Timber.i("Getting the instance of SwitchKeys");
        switchKeys = SwitchKeys.getInstance(this);
        Timber.i("Got the instance of SwitchKeys with the hashCode: %s", Integer.toString(switchKeys.hashCode()));

        Timber.i("Getting the instance of SoundKeys");
        soundKeys = SoundKeys.getInstance(this);
        Timber.i("Got the instance of SoundKeys with the hashCode: %s", Integer.toString(soundKeys.hashCode()));

        themeName = findViewById(R.id.edit_theme_name);
        createTheme = findViewById(R.id.button_create_theme);
        themeBaseRadioGroup = findViewById(R.id.radio_group_theme_base);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // get the sets of customThemesTitlesSet and add all the existing themes to this set
        customThemesTitlesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_set), new HashSet<String>());
        // Custom themes store the same string in both sets, so only the values set is used below
        // and titles are derived from it.
        customThemesValuesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set), new HashSet<String>());

        defaultThemeTitles = getResources().getStringArray(R.array.pref_audio_themes_list_titles);
        defaultThemeValues = getResources().getStringArray(R.array.pref_audio_themes_list_values);
        allThemeTitles = new ArrayList<>();
        allThemeValues = new ArrayList<>();

        Timber.i("Default themes titles:");
        for (CharSequence title : defaultThemeTitles) {

            allThemeTitles.add(title);
            Timber.i(title.toString());

        }

        Timber.i("Default theme values:");
        for (CharSequence value : defaultThemeValues) {

            allThemeValues.add(value);
            Timber.i(value.toString());

        }

        Timber.i("Custom theme titles:");
        // Titles are looked up from each stored value, not read from the titles set, so every
        // custom entry gets a title matching its value.
        for (String value : customThemesValuesSet) {

            CharSequence title = CommonFunctions.getThemeTitle(this, value);
            allThemeTitles.add(title);
            Timber.i(title.toString());

        }

        Timber.i("Custom theme values:");
        // This walks the same unchanged set as the title loop, so each custom value lands at the
        // same index as the title derived from it, keeping both lists parallel.
        for (CharSequence value : customThemesValuesSet) {

            allThemeValues.add(value);
            Timber.i(value.toString());

        }

        // Built-in entries come first, then custom ones; the loop index is both the button id and
        // the position in the two lists.
        for (int i = 0; i < allThemeTitles.size(); i++) {

            RadioButton r = new RadioButton(this);
            r.setId(i);
            r.setText(allThemeTitles.get(i));
            // Spoken description gives the position, e.g. the third of five themes reads "Forest,
            // 3 of 5".
            r.setContentDescription(new StringBuilder()
                    .append(allThemeTitles.get(i)).append(", ")
                    .append(Integer.toString(i+1)).append(" of ")
                    .append(Integer.toString(allThemeTitles.size()))
                    .toString());
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The clicked button's id is its list index, so it maps straight back to
                    // allThemeValues when the theme is created.
                    selectedThemeId = v.getId();
                    Timber.i("Selected theme: %s", allThemeTitles.get(selectedThemeId));

                }
            });
            themeBaseRadioGroup.addView(r);
            Timber.i("Added the theme %s into themes list", r.getContentDescription());

        }

        createTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String themeName = CreateThemeActivity.this.themeName.getText().toString();
                Timber.i("Creating the theme: %s", themeName);

                // An empty name stops creation and keeps the activity open; nothing is written to
                // preferences.
                if (themeName.isEmpty()) {

                    Toast.makeText(getBaseContext(), getString(R.string.toast_theme_name_is_blank), Toast.LENGTH_SHORT).show();
                    Timber.i("Theme name is blank, abording the theme creation");

                } else {

                    if (!themeName.isEmpty()) {

                        // If no radio button was clicked, selectedThemeId is still 0, so the first
                        // built-in theme is used as the base.
                        CommonFunctions.constructUninitialisedTheme(getBaseContext(), CreateThemeActivity.this.themeName.getText().toString(), allThemeValues.get(selectedThemeId).toString());

                        // New set instances are written back instead of editing the sets from
                        // getStringSet, which must not be changed in place; a fresh set also makes
                        // the editor record the change.
                        Set<String> cloneOfCustomThemesTitlesSet = new HashSet<String>();
                        Set<String> cloneOfCustomThemesValuesSet = new HashSet<String>();

                        for (String s : customThemesTitlesSet) {
                            cloneOfCustomThemesTitlesSet.add(s);
                        }
                        for (String s : customThemesValuesSet) {
                            cloneOfCustomThemesValuesSet.add(s);
                        }

                        // The typed name is stored as both title and value; an existing name is
                        // not added twice because these are sets.
                        cloneOfCustomThemesTitlesSet.add(themeName);
                        cloneOfCustomThemesValuesSet.add(themeName);

                        // Two separate apply() calls write the two keys asynchronously; both hold
                        // the new name once they finish.
                        preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_set), cloneOfCustomThemesTitlesSet).apply();
                        preferences.edit().putStringSet(getString(R.string.key_audio_themes_list_entry_value_set), cloneOfCustomThemesValuesSet).apply();

                        Toast.makeText(getBaseContext(), getString(R.string.message_theme_is_created) + themeName, Toast.LENGTH_SHORT).show();
                        Timber.i("Theme: %s is created", themeName);
                        // RESULT_OK lets the calling screen know the theme list changed.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });
    }
}
