/*
 * Exercises the Audibility settings screens together with the connected accessibility service: a
 * row is changed, then events are sent to the service and the sounds the sound pool plays are
 * checked. The changes cover volume, the current theme, per-event switches, per-event sounds
 * (including a browsed own sound and pickers that are cancelled, answered without data or still
 * open across recreation), the play rows and factory reset. Rows are read as title and summary
 * joined by a newline.
 */
package in.delight.sonicvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;

import in.delight.sonicvision.common.CommonVariables;
import in.delight.sonicvision.engines.PreferenceEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsScreensTest extends SonicVisionTestCase {
    /**
     * Titles are in the same order as EVENTS, because eachPlayPreferencePlaysThatEventsSound pairs
     * them by index. The order also follows the 18 sound keys listed in CommonFunctions.
     */
    private static final String[] TITLES = {"Click", "Touch down", "Touch up", "Focus on an interactive item",
            "Focus on a non-interactive item", "Gesture start", "Gesture end", "Scroll", "Window state changed", "Select",
            "Long press", "Text changed", "Text selection changed", "Charger connected", "Charger disconnected",
            "Screen on", "Screen off", "Device unlock"};

    /**
     * Custom sounds are set before the service connects, so each event has its own path to check
     * playback against.
     */
    private void openAudibilitySettings() throws Exception {
        useCustomSounds();
        connectService();
        launch();
        tap("Audibility settings");
    }

    private void send(int eventType) throws Exception {
        // A bare event of the given type, which is enough for the service to choose that event's
        // sound.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(eventType));
    }

    private String row(String title) {
        return findRow(activity.findViewById(R.id.fragment), title).getText().toString();
    }

    @Test
    public void volumeSetsTheVolumeOfTheNextSound() throws Exception {
        openAudibilitySettings();

        tap("Volume");
        choose("50%");
        // A click after the change plays at the chosen volume; "50%" becomes a left volume of 0.5.
        send(AccessibilityEvent.TYPE_VIEW_CLICKED);

        assertEquals("Volume\n50%", row("Volume"));
        assertEquals(0.5f, soundPool().getPathPlaybacks(soundPath("click")).get(0).leftVolume, 0.001f);
    }

    @Test
    public void choosingAnotherThemeKeepsTheCurrentThemesSoundsAndLoadsTheChosenOnes() throws Exception {
        String rainClick = application.getCacheDir() + "/rain/click.ogg";
        application.getSharedPreferences("Rain", Context.MODE_PRIVATE).edit()
                .putString("click_sound", "browse://" + rainClick).commit();
        preferences.edit().putStringSet("audio_themes_list_entries", Collections.singleton("Rain"))
                .putStringSet("audio_themes_list_entry_values", Collections.singleton("Rain")).commit();
        openAudibilitySettings();

        tap("Current audio theme");
        choose("Rain");
        send(AccessibilityEvent.TYPE_VIEW_CLICKED);

        assertEquals("Current audio theme\nRain", row("Current audio theme"));
        // Leaving sonic_delight saves its current sounds, here the custom click path, into the
        // sonic_delight preferences before Rain's sounds are loaded.
        assertEquals("browse://" + soundPath("click"),
                application.getSharedPreferences("sonic_delight", Context.MODE_PRIVATE).getString("click_sound", null));
        assertTrue(soundPool().wasPathPlayed(rainClick));
        // The click now plays Rain's path, not the earlier custom sound.
        assertFalse(played("click"));
    }

    @Test
    public void turningAnEventOffSilencesItAndAudibilityOffSilencesAll() throws Exception {
        openAudibilitySettings();
        tap("Toggle events");

        // Tapping Click turns only that event off, so long press still plays.
        tap("Click");
        send(AccessibilityEvent.TYPE_VIEW_CLICKED);
        send(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        assertEquals("Click\nOff", row("Click"));
        assertFalse(played("click"));
        assertTrue(played("long_pressed"));

        tap("Audibility");
        // Played sounds are cleared, so only playback after Audibility is turned off counts.
        soundPool().clearPlayed();
        send(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        assertFalse(played("long_pressed"));
    }

    @Test
    public void pickingAnotherThemesSoundLoadsItForThatEvent() throws Exception {
        openAudibilitySettings();
        tap("Events' sounds");

        tap("Click");
        choose("VoiceOver");
        send(AccessibilityEvent.TYPE_VIEW_CLICKED);

        assertEquals("Click\nVoiceOver", row("Click"));
        // The chosen sound is written to the default preferences and to the current theme's
        // preferences.
        assertEquals("vo/click_sound", preferences.getString("click_sound", null));
        assertEquals("vo/click_sound",
                application.getSharedPreferences("sonic_delight", Context.MODE_PRIVATE).getString("click_sound", null));
        assertFalse(played("click"));
    }

    @Test
    public void browsedOwnSoundIsCopiedAndPlayedAndACancelledPickShowsNoSound() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(application.getCacheDir(), "bell.ogg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        openAudibilitySettings();
        tap("Events' sounds");

        tap("Click");
        choose("Browse own sound");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file is copied into the sounds folder under its own name, and that copy is
        // what plays.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        soundPool().clearPlayed();
        send(AccessibilityEvent.TYPE_VIEW_CLICKED);

        File copy = new File(CommonVariables.soundsFolder, "bell.ogg");
        assertTrue(copy.exists());
        assertTrue(soundPool().wasPathPlayed(copy.getAbsolutePath()));

        tap("Touch down");
        choose("Browse own sound");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the event with no sound.
        assertEquals("Touch down\nNo sound", row("Touch down"));

        tap("Touch up");
        choose("Browse own sound");
        // A successful result without data also leaves no sound.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Touch up\nNo sound", row("Touch up"));

        // the picker is still open when the screen is recreated: the stored choices open no other picker
        tap("Gesture start");
        choose("Browse own sound");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Recreating while the picker is open must not start another picker. The old request code,
        // delivered to the new activity, still reaches the row that asked.
        activity = settings.recreate().get();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Gesture start\nNo sound", row("Gesture start"));
    }

    @Test
    public void eachPlayPreferencePlaysThatEventsSound() throws Exception {
        openAudibilitySettings();
        tap("Play events");

        // For each row, only the sound of its own event may play.
        for (int i = 0; i < EVENTS.length; i++) {
            soundPool().clearPlayed();
            tap(TITLES[i]);
            for (String event : EVENTS) {
                assertEquals(TITLES[i] + " played " + event, event.equals(EVENTS[i]), played(event));
            }
        }
    }

    @Test
    public void factoryResetClearsEverythingAndTheEnginesHoldTheDefaults() throws Exception {
        // Non-default values, a theme preferences file and a theme folder are set up so the reset
        // has something to clear.
        preferences.edit().putString("audibility_volume", "0.3").putBoolean("click_switch", false).commit();
        application.getSharedPreferences("voiceover", Context.MODE_PRIVATE).edit().putString("click_sound", "vo/click_sound").commit();
        File themeFolder = new File(application.getFilesDir(), "Rain");
        themeFolder.mkdirs();
        connectService();
        launch();
        tap("Advanced settings");

        tap("Factory reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(application);
        assertTrue(preferences.getAll().isEmpty());
        assertTrue(application.getSharedPreferences("voiceover", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(themeFolder.exists());
        // After the reset, the engines hold the defaults: full volume and the click switch on.
        assertEquals(1.0f, preferenceEngine.volume, 0.001f);
        assertTrue(preferenceEngine.clickSwitch);
        assertEquals("Factory reset is done", ShadowToast.getTextOfLatestToast());
    }
}
