/*
 * Drives the audio theme screens end to end under Robolectric, using the helpers of
 * SonicVisionTestCase to open Audibility settings and tap rows. Each theme activity is started
 * from the intent the settings screen asked for, and its result is handed back through the same
 * request, so settings reacts as it would on a device. Themes live as parallel sets of titles and
 * values in the default preferences, plus one SharedPreferences file per theme value. The tests
 * cover creating, deleting, choosing, exporting and importing themes, the storage permission and
 * sign-in gates, and theme files whose names or entries would resolve outside the app's folders.
 */
package in.delight.sonicvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.karumi.dexter.DexterActivity;

import in.delight.sonicvision.activities.CreateThemeActivity;
import in.delight.sonicvision.activities.DeleteThemeActivity;
import in.delight.sonicvision.activities.ExportThemeActivity;
import in.delight.sonicvision.common.CommonVariables;
import in.delight.sonicvision.engines.PreferenceEngine;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

public class AudioThemesTest extends SonicVisionTestCase {

    /**
     * Deletes the exported themes and copied sounds on external storage, so an exists check can't
     * pass on files left by an earlier test. It also grants storage permission so exports don't
     * stop at the request, except where a test denies it again.
     */
    @Before
    public void emptyTheSharedFolders() throws Exception {
        FileUtils.deleteDirectory(new File(CommonVariables.themesFolder));
        FileUtils.deleteDirectory(new File(CommonVariables.soundsFolder));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes one title and one value into the two list sets, replacing whatever sets were stored
     * before, so the custom theme list holds only this theme.
     */
    private void addCustomTheme(String title, String value) {
        preferences.edit().putStringSet("audio_themes_list_entries", Collections.singleton(title))
                .putStringSet("audio_themes_list_entry_values", Collections.singleton(value)).commit();
    }

    /** Two imported themes, whose titles the sets hold in another order than their names. */
    private void addImportedThemes() {
        // Imported themes use the "SonicVision-" prefix in their preferences name and keep their
        // title under theme_title, which CommonFunctions.getThemeTitle returns in place of the
        // prefix-stripped name.
        for (String title : Arrays.asList("Rain", "Breeze")) {
            application.getSharedPreferences("SonicVision-" + title, Context.MODE_PRIVATE).edit().putString("theme_title", title).commit();
        }
        // HashSets give no order that pairs each title with its value, so the test shows that each
        // theme is matched through its own preferences and not by position in the sets.
        preferences.edit().putStringSet("audio_themes_list_entries", new HashSet<>(Arrays.asList("Rain", "Breeze")))
                .putStringSet("audio_themes_list_entry_values", new HashSet<>(Arrays.asList("SonicVision-Rain", "SonicVision-Breeze"))).commit();
    }

    /**
     * The intent that settings started for a result, kept so returnToSettings can answer that same
     * request.
     */
    private Intent request;

    /** Taps a theme preference of Audibility settings and starts the activity it asks for. */
    private <T extends Activity> T start(String title, Class<T> type) {
        launch();
        tap("Audibility settings");
        tap(title);
        // Records the request before settings is paused and stopped, which mimics the new activity
        // covering it.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        settings.pause().stop();
        // The activity is built from the recorded intent, so it gets whatever extras settings put
        // in it.
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /**
     * Answers the recorded request with RESULT_OK, brings settings back to the front and idles so
     * any work it posts runs before the assertions.
     */
    private void returnToSettings() {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        settings.restart().resume();
        idle();
    }

    private List<CharSequence> currentThemes() {
        tap("Current audio theme");
        // The theme list is read from the dialog items and the dialog is dismissed, so later taps
        // act on the settings screen again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> themes = Arrays.asList(shadowOf(dialog).getItems());
        dialog.dismiss();
        return themes;
    }

    private void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void importTheme(Uri themeFile) {
        tap("Import audio theme");
        // Answers the file picker request with the given theme URI, as if the user had picked that
        // file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(themeFile));
        idle();
    }

    @Test
    public void creatingAThemeAddsItToTheListWithItsBaseThemesSounds() {
        CreateThemeActivity create = start("Create audio theme", CreateThemeActivity.class);

        // With an empty name, the click shows the blank-name toast and leaves the activity open.
        create.findViewById(R.id.button_create_theme).performClick();
        assertEquals("Theme name is blank", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.edit_theme_name)).setText("Rain");
        ((ViewGroup) create.findViewById(R.id.radio_group_theme_base)).getChildAt(1).performClick();
        // Creates "Rain" from the second base option. The base theme has no stored sounds, so
        // constructUninitialisedTheme fills each key with its prefix plus the key, for example
        // "vo/" + "click_sound" = "vo/click_sound".
        create.findViewById(R.id.button_create_theme).performClick();
        returnToSettings();
        // Confirms the dialog that settings shows once creation reports back.
        pressOk();

        assertTrue(create.isFinishing());
        assertEquals("vo/click_sound", application.getSharedPreferences("Rain", Context.MODE_PRIVATE).getString("click_sound", null));
        assertTrue(currentThemes().contains("Rain"));
    }

    @Test
    public void deletingTheCurrentCustomThemeRemovesItAndFallsBackToSonicDelight() {
        application.getSharedPreferences("Rain", Context.MODE_PRIVATE).edit().putString("click_sound", "vo/click_sound").commit();
        addCustomTheme("Rain", "Rain");
        // Rain is the current theme, and the default preferences mirror one of its sounds, so the
        // test can check that the sound is reset.
        preferences.edit().putString("current_audio_theme", "Rain").putString("click_sound", "vo/click_sound").commit();
        File folder = new File(application.getFilesDir(), "Rain");
        folder.mkdirs();

        DeleteThemeActivity delete = start("Delete audio theme", DeleteThemeActivity.class);
        ((ViewGroup) delete.findViewById(R.id.radio_group_theme_to_delete)).getChildAt(0).performClick();
        // Deletes the first row, the only custom theme here.
        delete.findViewById(R.id.button_delete_theme).performClick();
        returnToSettings();

        assertFalse(currentThemes().contains("Rain"));
        assertTrue(preferences.getStringSet("audio_themes_list_entry_values", null).isEmpty());
        assertTrue(application.getSharedPreferences("Rain", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(folder.exists());
        // The current theme falls back to sonic_delight in both the preferences and
        // PreferenceEngine. The click sound becomes "sd/" + "click_sound", the sonic_delight
        // default.
        assertEquals("sonic_delight", preferences.getString("current_audio_theme", null));
        assertEquals("sonic_delight", PreferenceEngine.getInstance(application).currentAudioTheme);
        assertEquals("sd/click_sound", preferences.getString("click_sound", null));
        assertFalse(new File(application.getDataDir(), "shared_prefs/Rain.xml").exists());
        // With no custom theme left, a new delete screen keeps its button disabled.
        DeleteThemeActivity empty = Robolectric.buildActivity(DeleteThemeActivity.class).setup().get();
        assertFalse(empty.findViewById(R.id.button_delete_theme).isEnabled());
    }

    @Test
    public void importedThemesAreChosenExportedAndDeletedUnderTheirOwnTitles() {
        addImportedThemes();
        // Export needs a signed-in user; exportingWhileSignedOutOnlyShowsItsToast covers the
        // signed-out case.
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("Asha", "asha@example.org", "uid-7"));
        launch();
        tap("Audibility settings");
        tap("Current audio theme");
        choose("Breeze");
        // Choosing by the title "Breeze" stores the value with its prefix.
        assertEquals("SonicVision-Breeze", preferences.getString("current_audio_theme", null));

        ExportThemeActivity export = start("Export audio theme", ExportThemeActivity.class);
        findRow(export.findViewById(R.id.radio_group_theme_to_export), "Rain").performClick();
        export.findViewById(R.id.button_export_theme).performClick();
        idle();
        // The export name is the prefix put before the theme value, which already carries it:
        // "SonicVision-" + "SonicVision-Rain" + ".svtheme".
        assertTrue(new File(CommonVariables.themesFolder, "SonicVision-SonicVision-Rain.svtheme").exists());

        DeleteThemeActivity delete = start("Delete audio theme", DeleteThemeActivity.class);
        // Delete stays disabled until a row is picked.
        assertFalse(delete.findViewById(R.id.button_delete_theme).isEnabled());
        findRow(delete.findViewById(R.id.radio_group_theme_to_delete), "Breeze").performClick();
        assertTrue(delete.findViewById(R.id.button_delete_theme).isEnabled());
        delete.findViewById(R.id.button_delete_theme).performClick();
        assertEquals(Collections.singleton("SonicVision-Rain"), preferences.getStringSet("audio_themes_list_entry_values", null));
    }

    @Test
    public void exportingAskedForTheStorageOnceCopiesEveryCustomSound() throws Exception {
        // With storage denied, the export click starts a permission request instead of writing the
        // file.
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("Asha", "asha@example.org", "uid-7"));
        SharedPreferences.Editor rain = application.getSharedPreferences("Rain", Context.MODE_PRIVATE).edit();
        for (String sound : Arrays.asList("bell", "drop")) {
            File file = new File(CommonVariables.soundsFolder, sound + ".ogg");
            FileUtils.writeByteArrayToFile(file, new byte[]{1});
            rain.putString(sound + "_sound", "browse://" + file.getAbsolutePath());
        }
        rain.commit();
        addCustomTheme("Rain", "Rain");

        ExportThemeActivity export = start("Export audio theme", ExportThemeActivity.class);
        findRow(export.findViewById(R.id.radio_group_theme_to_export), "Rain").performClick();
        export.findViewById(R.id.button_export_theme).performClick();
        Intent permissionRequest = shadowOf(export).getNextStartedActivity();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is granted first and then the request activity is run, so it reports the
        // grant and the export goes ahead.
        Robolectric.buildActivity(DexterActivity.class, permissionRequest).setup();
        idle();

        File themeFile = new File(CommonVariables.themesFolder, "SonicVision-Rain.svtheme");
        // Each own sound goes into the archive under its file name.
        assertTrue(ZipUtil.containsEntry(themeFile, "bell.ogg"));
        assertTrue(ZipUtil.containsEntry(themeFile, "drop.ogg"));
    }

    @Test
    public void anExportedThemeImportsIntoAFreshApp() throws Exception {
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("Asha", "asha@example.org", "uid-7"));
        File bell = new File(CommonVariables.soundsFolder, "bell.ogg");
        FileUtils.writeByteArrayToFile(bell, new byte[]{1, 2, 3});
        application.getSharedPreferences("Rain", Context.MODE_PRIVATE).edit()
                .putString("click_sound", "browse://" + bell.getAbsolutePath()).putString("scroll_sound", "vo/scroll_sound").commit();
        addCustomTheme("Rain", "Rain");

        // Row index 4 is the fifth row, which here is Rain, the only custom theme.
        ExportThemeActivity export = start("Export audio theme", ExportThemeActivity.class);
        ((ViewGroup) export.findViewById(R.id.radio_group_theme_to_export)).getChildAt(4).performClick();
        export.findViewById(R.id.button_export_theme).performClick();
        idle();

        File themeFile = new File(CommonVariables.themesFolder, "SonicVision-Rain.svtheme");
        assertTrue(ZipUtil.containsEntry(themeFile, "bell.ogg"));
        // Inside the archive, the preferences file is named prefix + value + ".xml", and it holds
        // the title, the signed-in user's name and the default sounds as stored.
        String themePreferences = new String(ZipUtil.unpackEntry(themeFile, "SonicVision-Rain.xml"), StandardCharsets.UTF_8);
        assertTrue(themePreferences.contains(">Rain<"));
        assertTrue(themePreferences.contains(">Asha<"));
        assertTrue(themePreferences.contains(">vo/scroll_sound<"));

        // a fresh app holds none of the theme
        for (String name : Arrays.asList("Rain", "SonicVision-Rain", PreferenceManager.getDefaultSharedPreferencesName(application))) {
            application.deleteSharedPreferences(name);
        }
        // The singletons are dropped so the engines read the emptied preferences as a new app
        // would.
        dropSingletons();
        launch();
        tap("Audibility settings");
        importTheme(Uri.fromFile(themeFile));
        pressOk();

        // An imported sound is unpacked into a files-directory folder named after the prefixed
        // theme value.
        File importedBell = new File(application.getFilesDir(), "SonicVision-Rain/bell.ogg");
        assertTrue(currentThemes().contains("Rain"));
        assertTrue(preferences.getStringSet("audio_themes_list_entry_values", null).contains("SonicVision-Rain"));
        assertTrue(importedBell.exists());
        assertEquals("browse://" + importedBell.getAbsolutePath(), application.getSharedPreferences("SonicVision-Rain",
                Context.MODE_PRIVATE).getString("click_sound", null));
    }

    @Test
    public void exportingWhileSignedOutOnlyShowsItsToast() {
        ExportThemeActivity export = start("Export audio theme", ExportThemeActivity.class);
        export.findViewById(R.id.button_export_theme).performClick();
        idle();

        assertEquals("Sign in to export a theme", ShadowToast.getTextOfLatestToast());
        // Nothing was written, since @Before removed the folder and the export created none.
        assertFalse(new File(CommonVariables.themesFolder).exists());
    }

    @Test
    public void aThemeFileThatWouldLandOutsideTheAppsFoldersIsRefused() throws Exception {
        File storm = new File(application.getCacheDir(), "storm.svtheme");
        // The second entry's name climbs two folders up from wherever the archive is unpacked.
        ZipUtil.pack(new ZipEntrySource[]{new ByteSource("storm.xml", "<map />".getBytes(StandardCharsets.UTF_8)),
                new ByteSource("../../escaped.ogg", new byte[]{1})}, storm);
        // The last segment of this content URI decodes to a name with "../../" segments.
        Uri outsideName = Uri.parse("content://themes/..%2F..%2Fescaped.svtheme");
        shadowOf(application.getContentResolver()).registerInputStream(outsideName, new FileInputStream(storm));
        launch();
        tap("Audibility settings");

        importTheme(outsideName);
        // Importing through the climbing name creates nothing two levels above the files
        // directory.
        assertFalse(new File(application.getFilesDir(), "../../escaped").exists());
        importTheme(Uri.fromFile(storm));

        // Unpacked into the files-directory folder "storm", the climbing entry would resolve to
        // filesDir/storm/../../escaped.ogg, which is filesDir/../escaped.ogg.
        assertFalse(new File(application.getFilesDir(), "../escaped.ogg").exists());
        // Only the file-picked import adds a theme, named after the file without its extension.
        assertEquals(Collections.singleton("storm"), preferences.getStringSet("audio_themes_list_entry_values", null));
    }
}
