/*
 * Lets a signed-in user pick one of the built-in or custom audio themes and pack it into an
 * archive in the themes folder. onCreate merges the default theme arrays and the stored custom
 * theme set into two parallel lists, shows one radio button per entry, and records the clicked
 * index in selectedThemeId. The export button reads that theme's preferences, or a default
 * configuration when it has none, and hands them to processThemeExporting. That method copies
 * every entry plus author metadata into a branded preference file. Once storage permissions are
 * granted, it stages the custom sounds and that file in a folder, zips the folder and deletes it.
 */
package in.delight.sonicvision.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import in.delight.sonicvision.R;
import in.delight.sonicvision.common.CommonFunctions;
import in.delight.sonicvision.common.CommonVariables;
import in.delight.sonicvision.keys.SoundKeys;
import in.delight.sonicvision.keys.SwitchKeys;
import in.delight.sonicvision.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

import timber.log.Timber;

public class ExportThemeActivity extends AppCompatActivity {

    SwitchKeys switchKeys;
    SoundKeys soundKeys;
    SharedPreferences preferences;
    SharedPreferences themeToExportPreference;
    SharedPreferences.Editor themeToExportEditor;

    /**
     * Preferences of the theme being exported, replaced on every export click, either with the
     * theme's stored entries or with a generated default map.
     */
    Map<String, ?> allThemePreferences;
    /**
     * Index into allThemeTitles and allThemeValues, set from the clicked radio button's id. It
     * stays 0 until a button is clicked, so pressing export first exports the first default theme.
     */
    int selectedThemeId;
    String themeToExport;
    String themeToExportFileName;

    CharSequence[] defaultThemeTitles;
    CharSequence[] defaultThemeValues;
    Set<String> customThemesTitlesSet;
    Set<String> customThemesValuesSet;
    /**
     * Parallel lists: position i holds the title shown to the user and the value that names the
     * theme's preference file, so both must always be filled in the same order.
     */
    List<CharSequence> allThemeTitles;
    List<CharSequence> allThemeValues;

    Context activityContext;

    ViewGroup existingThemesGroup;
    Button exportThemeButton;

    /**
     * Staging folder themesFolder/<theme value>; the preference file and custom sounds are copied
     * here before it is zipped and removed.
     */
    File destinationFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.i("Creating ExportThemeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_theme);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Kept so the success dialog, built inside nested listeners where this no longer means the
        // activity, can still use the activity as its context.
        activityContext = this;

        Timber.i("Getting the instance of the SwitchKeys");
        switchKeys = SwitchKeys.getInstance(this);
        Timber.i("Got the instance of SwitchKeys with the hashCode: %s", Integer.toString(switchKeys.hashCode()));
        Timber.i("Getting the instance of the SoundKeys");
        soundKeys = SoundKeys.getInstance(this);
        Timber.i("Got the instance of SoundKeys with the hashCode: %s", Integer.toString(soundKeys.hashCode()));

        existingThemesGroup = findViewById(R.id.radio_group_theme_to_export);
        exportThemeButton = findViewById(R.id.button_export_theme);

        Timber.i("Getting default shared preferences");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Timber.i("Retrieving default themes");
        defaultThemeTitles = getResources().getStringArray(R.array.pref_audio_themes_list_titles);
        defaultThemeValues = getResources().getStringArray(R.array.pref_audio_themes_list_values);

        Timber.i("Retrieving custom themes");
        // Both sets fall back to empty sets, so with no custom themes only the default themes are
        // listed.
        customThemesTitlesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_set), new HashSet<String>());
        customThemesValuesSet = preferences.getStringSet(getString(R.string.key_audio_themes_list_entry_value_set), new HashSet<String>());

        Timber.i("Constructing the list of all themes");
        allThemeTitles = new ArrayList<>();
        allThemeValues = new ArrayList<>();

        // Defaults come first in both lists, so their indices match the two resource arrays as
        // long as those arrays have the same length and order.
        for (CharSequence defaultThemeTitle : defaultThemeTitles) {
            allThemeTitles.add(defaultThemeTitle);
            Timber.i("Theme: %s", defaultThemeTitle);
        }
        for (CharSequence defaultThemeValue : defaultThemeValues) {
            allThemeValues.add(defaultThemeValue);
        }
        // Titles and values are read by two loops over the same unmodified set, so they come out
        // in the same order and stay aligned at the same index; the title is looked up from the
        // value because only values are iterated.
        for (String customThemeValue : customThemesValuesSet) {
            String customThemeTitle = CommonFunctions.getThemeTitle(this, customThemeValue);
            allThemeTitles.add(customThemeTitle);
            Timber.i("Theme: %s", customThemeTitle);
        }
        for (String customThemeValue : customThemesValuesSet) {
            allThemeValues.add(customThemeValue);
        }

        Timber.i("Initialising the UI for the retrieved themes");
        for (int i = 0; i < allThemeTitles.size(); i++) {
            RadioButton radioButton = new RadioButton(ExportThemeActivity.this);
            // The view id is the list index, which lets the click handler use view.getId()
            // directly as selectedThemeId.
            radioButton.setId(i);
            radioButton.setText(allThemeTitles.get(i));
            // Adds a spoken position; for example the second of five themes titled Ocean reads
            // "Ocean, 2 of 5".
            radioButton.setContentDescription(allThemeTitles.get(i) + ", " + Integer.toString(i + 1) + " of " + Integer.toString(allThemeTitles.size()));
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedThemeId = view.getId();
                    Timber.i("Selected theme is: %s", allThemeTitles.get(selectedThemeId).toString());
                }
            });
            existingThemesGroup.addView(radioButton);
            Timber.i("Theme: %s added", radioButton.getContentDescription().toString());
        }

        exportThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.i("Exporting the theme: %s", allThemeTitles.get(selectedThemeId).toString());
                Timber.i("Getting the shared preferences for the selected theme");
                // Each theme's settings live in a private preference file named after its value,
                // so getAll returns an empty map for a theme that has never been configured.
                SharedPreferences selectedThemeSharedPreferences = getSharedPreferences(
                        allThemeValues.get(selectedThemeId).toString(), Context.MODE_PRIVATE);
                allThemePreferences = selectedThemeSharedPreferences.getAll();
                Timber.i("Initialising the environment for exporting the theme");
                themeToExport = allThemeValues.get(selectedThemeId).toString();
                final String themeToExportTitle = allThemeTitles.get(selectedThemeId).toString();
                // The exported preference file name is the branding prefix plus the theme value,
                // and it is reused later to find the file on disk and to name the archive.
                themeToExportFileName = CommonVariables.themeTitleBranding + themeToExport;
                destinationFolder = new File(CommonVariables.themesFolder + "/" + themeToExport);
                Timber.i("Destination folder exists = %s", Boolean.toString(destinationFolder.exists()));
                final SharedPreferences themeToExportPreference = getSharedPreferences(themeToExportFileName, Context.MODE_PRIVATE);
                final SharedPreferences.Editor themeToExportEditor = themeToExportPreference.edit();
                // An empty map means the theme was never configured, so a default configuration is
                // built and exported instead; otherwise the stored entries are used as they are.
                if (allThemePreferences.isEmpty()) {
                    Timber.i("Theme is not yet initialised, initialising the theme with default config");
                    allThemePreferences = CommonFunctions.constructUninitialisedTheme(getBaseContext(), allThemeValues.get(selectedThemeId).toString(), allThemeValues.get(selectedThemeId).toString());
                    processThemeExporting(allThemePreferences, themeToExport, themeToExportTitle, themeToExportFileName, CommonVariables.themesFolder, destinationFolder, themeToExportPreference, themeToExportEditor);
                } else if (!allThemePreferences.isEmpty()) {
                    Timber.i("Theme is already initialised");
                    processThemeExporting(allThemePreferences, themeToExport, themeToExportTitle, themeToExportFileName, CommonVariables.themesFolder, destinationFolder, themeToExportPreference, themeToExportEditor);
                }
            }
        });
    }

    /**
     * Writes metadata and all entries into the branded preference file first, then asks for
     * storage permissions and only after that copies, zips and cleans up. Non-signed-in users get
     * a toast and nothing is written.
     */
    private void processThemeExporting(final Map<String, ?> allThemePreferences, final String themeToExport, String themeToExportTitle, final String themeToExportFileName, final String themesFolder, final File destinationFolder, SharedPreferences themeToExportPreference, SharedPreferences.Editor themeToExportEditor) {
        Timber.i("Proceeding for the final exporting process");
        Timber.i("Checking whether user is signed in or not");
        if (CommonFunctions.isSignedIn()) {
            Timber.i("User is already signed in");
            Timber.i("Writing theme metadata such as title, author etc.");
            // Title, author name, email and uid go into the same file as the sound settings, so
            // the archive carries who made the theme.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // commit writes synchronously, so the preference file is already on disk when it is
            // copied in the permission callback.
            themeToExportEditor.putString(getString(R.string.key_theme_title), themeToExportTitle).commit();
            themeToExportEditor.putString(getString(R.string.key_theme_author), user.getDisplayName()).commit();
            themeToExportEditor.putString(getString(R.string.key_theme_author_email), user.getEmail()).commit();
            themeToExportEditor.putString(getString(R.string.key_theme_author_uid), user.getUid()).commit();

            Timber.i("Saving individual preference keys");
            // Every value, whatever its stored type, is saved as a string through toString, so
            // booleans and numbers arrive as text in the exported file.
            for (final Map.Entry<String, ?> entry : allThemePreferences.entrySet()) {
                if (entry.getValue().toString().contains("browse://")) {
                    Timber.i("Custom sound entry is found");
                    Timber.i("Sound: %s, Old path: %s", entry.getKey(), entry.getValue().toString());
                    String newSoundPath = entry.getValue().toString().replace(CommonVariables.soundsFolder, getBaseContext().getFilesDir() + "/" + CommonVariables.themeTitleBranding + themeToExportTitle + "/");
                    Timber.i("Sound: %s, New path: %s", entry.getKey(), newSoundPath);
                    Timber.i("Saving new sound path");
                    themeToExportEditor.putString(entry.getKey(), newSoundPath).commit();
                    Timber.i("saving key: %s value: %s", entry.getKey(), newSoundPath);
                } else {
                    Timber.i("Saving the key: %s, with key: %s", entry.getKey(), entry.getValue().toString());
                    themeToExportEditor.putString(entry.getKey(), entry.getValue().toString()).commit();
                    Timber.i("Saved");
                }
            }
            // The metadata and entries above are already committed at this point, so the branded
            // preference file exists even if the user refuses the permissions.
            Dexter.withActivity(ExportThemeActivity.this)
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                Timber.i("Getting the source preference file");
                                // SharedPreferences files are stored under the app data directory
                                // in shared_prefs, which is why the file is located there by its
                                // name plus the extension constant.
                                File sourceFile = new File(ContextCompat.getDataDir(getBaseContext()).getAbsolutePath() + "/shared_prefs/" + themeToExportFileName + CommonVariables.themesPreferencesExtention);
                                Timber.i("Getting the destination file to save");
                                File destinationFile = new File(destinationFolder + "/" + sourceFile.getName());
                                try {
                                    // The custom sounds are copied under the same permission check that packs the theme
                                    for (Map.Entry<String, ?> entry : allThemePreferences.entrySet()) {
                                        if (entry.getValue().toString().contains("browse://")) {
                                            File soundFile = new File(entry.getValue().toString().replace("browse://", ""));
                                            Timber.i("Exporting custom sound: %s", soundFile.getAbsolutePath());
                                            // Each sound keeps only its file name in the staging
                                            // folder, so two custom sounds with the same name from
                                            // different folders end up as one file.
                                            FileUtils.copyFile(soundFile, new File(destinationFolder + "/" + soundFile.getName()));
                                        }
                                    }
                                    Thread.sleep(100);
                                    Timber.i("Copying the file: %s to: %s", sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
                                    FileUtils.copyFile(sourceFile, destinationFile);
                                    Thread.sleep(100);
                                    Timber.i("Creating theme zip");
                                    // The archive sits beside the staging folder in themesFolder,
                                    // named after the branded preference file name plus the theme
                                    // extension constant.
                                    File destinationZip = new File(themesFolder + "/" + themeToExportFileName + CommonVariables.themeExtention);
                                    Timber.i("Packing the archive");
                                    ZipUtil.pack(destinationFolder, destinationZip);
                                    Thread.sleep(100);
                                    Timber.i("Deleting left overs");
                                    // Removes the staging folder after packing so only the archive
                                    // remains; FileUtil.deleteRecursive runs only if deleteQuietly
                                    // throws.
                                    try {
                                        FileUtils.deleteQuietly(destinationFolder);
                                    } catch (Exception e) {
                                        FileUtil.deleteRecursive(destinationFolder);
                                    }
                                    Timber.i("Successfully exported the theme");
                                    AlertDialog.Builder alertDialogBuilder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialogBuilder = new AlertDialog.Builder(activityContext, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        alertDialogBuilder = new AlertDialog.Builder(activityContext);
                                    }
                                    // The result is set and the activity closed only when the user
                                    // confirms this dialog, not as soon as the archive exists.
                                    alertDialogBuilder
                                            .setMessage(getString(R.string.message_theme_exported, themeToExport, destinationZip.getAbsolutePath()))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    setResult(Activity.RESULT_OK);
                                                    Timber.i("Closing the ExportTheme activity");
                                                    finish();
                                                }
                                            })
                                            .show();
                                    Timber.i("Theme exported");
                                } catch (Exception e) {
                                    Timber.e("Error: %s with cause: %s", e.getMessage(), e.getCause());
                                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Permissions were refused, so nothing is copied or packed and
                                // only an explanation is shown.
                                CommonFunctions.showPermissionRationaleAlert(ExportThemeActivity.this, getString(R.string.message_storage_permission_required));
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues the request straight away, so the system permission prompt
                            // shows again without any extra explanation first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            Timber.e("User is not signed in");
            Toast.makeText(ExportThemeActivity.this, R.string.theme_exporting_not_signed_in, Toast.LENGTH_LONG).show();
            Timber.e("Abording the exporting process");
        }
    }
}
