/*
 * Base for the Robolectric tests. Before each test it clears the app's static singletons and flags
 * by reflection, turns off one SDK behaviour change, and hands subclasses the application and its
 * default SharedPreferences. Subclasses then set preferences, call connectService or launch, and
 * drive the app through the helpers. Sounds are checked by the file path they played in
 * SoundEngine's SoundPool, and the settings screen by finding and tapping rows by title. After
 * each test, Timber trees and compatibility overrides are removed so nothing carries into the next
 * test.
 */
package in.delight.sonicvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.compat.Compatibility;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import in.delight.sonicvision.activities.SettingsActivity;
import in.delight.sonicvision.broadcastReceivers.SonicVisionReceiver;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.keys.SoundKeys;
import in.delight.sonicvision.keys.SwitchKeys;
import in.delight.sonicvision.services.SonicVisionService;
import in.delight.sonicvision.utils.AccessibilityEventGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import timber.log.Timber;

/**
 * Runs the app in Robolectric: the singletons of a former test are dropped first,
 * since Robolectric keeps the app's static fields from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SonicVisionTestCase {
    /**
     * These names build both each NAME_sound preference key and each sound file path.
     * assertPlaysOnly checks every name in this list, so an event missing from it is never
     * checked.
     */
    protected static final String[] EVENTS = {"click", "touch_down", "touch_up", "focus_interactive",
            "focus_noninteractive", "gesture_start", "gesture_end", "scroll", "window_state_changed", "select",
            "long_pressed", "text_changed", "text_selection_changed", "charger_connected", "charger_disconnected",
            "screen_on", "screen_off", "device_unlock"};

    protected Application application;
    protected SharedPreferences preferences;
    protected ActivityController<SettingsActivity> settings;
    protected AppCompatActivity activity;
    protected SonicVisionService service;

    // SharedPreferences.Editor.clear() notifies listeners with a null key from target SDK 30 on
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Before
    public void honourTheTargetSdk() {
        // The app targets SDK 26, but Robolectric turns on every later change of this kind: turn it off
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(CALLBACK_ON_CLEAR_CHANGE)));
    }

    /**
     * Each listed class must declare a static field named ourInstance, or setup fails; nulling it
     * gives the next getInstance call no instance from an earlier test.
     */
    @Before
    public void dropSingletons() throws Exception {
        for (Class<?> type : Arrays.asList(PreferenceEngine.class, SoundEngine.class, SoundKeys.class,
                SwitchKeys.class, AccessibilityEventGenerator.class)) {
            setStatic(type, "ourInstance", null);
        }
        // Reset so that a service connected in an earlier test cannot make isServiceActive true.
        setStatic(SonicVisionService.class, "serviceActive", false);
        // Put back to true before each test, whatever an earlier test left in the receiver's flag.
        SonicVisionReceiver.isScreenOn = true;
        // Signs out whoever an earlier test signed in.
        FirebaseAuth.getInstance().setCurrentUser(null);
        // Taken after the resets, from the application Robolectric builds for this test.
        application = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    @After
    public void uprootTrees() {
        // Timber's planted trees are static, so without uprooting, trees from earlier tests would
        // stay planted beside new ones.
        Timber.uprootAll();
        // Undoes the override set by honourTheTargetSdk.
        Compatibility.clearOverrides();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and set with a null
        // target works only for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Gives every event the custom sound sounds/EVENT.ogg, so that plays can be told apart. */
    protected void useCustomSounds() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String event : EVENTS) {
            editor.putString(event + "_sound", "browse://" + soundPath(event));
        }
        editor.commit();
    }

    protected String soundPath(String event) {
        return application.getCacheDir() + "/sounds/" + event + ".ogg";
    }

    /** Connects the accessibility service as the system does once the user enables it. */
    protected SonicVisionService connectService() throws Exception {
        // create() runs only onCreate. onServiceConnected is protected in AccessibilityService, so
        // it is invoked by reflection, and getDeclaredMethod needs SonicVisionService itself to
        // declare it.
        service = Robolectric.buildService(SonicVisionService.class).create().get();
        Method onServiceConnected = SonicVisionService.class.getDeclaredMethod("onServiceConnected");
        onServiceConnected.setAccessible(true);
        onServiceConnected.invoke(service);
        return service;
    }

    protected ShadowSoundPool soundPool() throws Exception {
        Field field = SoundEngine.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        // The private pool is read from the SoundEngine instance that getInstance returns, so the
        // service's plays show up here when it plays through that same instance.
        return shadowOf((SoundPool) field.get(SoundEngine.getInstance(application)));
    }

    protected boolean played(String event) throws Exception {
        return soundPool().wasPathPlayed(soundPath(event));
    }

    protected AppCompatActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = settings.get();
        return activity;
    }

    /** Taps the row of the preference with this title on the screen shown. */
    protected void tap(String title) {
        // Idling first lets pending fragment work draw the rows; idling afterwards runs what the
        // click posted.
        idle();
        TextView row = findRow(activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView(), title);
        // A missing row fails at once, naming the title, rather than with a NullPointerException.
        if (row == null) {
            throw new AssertionError("No preference titled " + title);
        }
        row.performClick();
        idle();
    }

    protected static TextView findRow(View view, String title) {
        // Only the first line is compared, since Preference.bindView writes the title, a newline
        // and then the summary. The search is depth-first and returns the first match in child
        // order, or null if there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(title)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView row = findRow(((ViewGroup) view).getChildAt(i), title);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Chooses an entry of the list dialog shown. */
    protected void choose(String entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry must equal a dialog item exactly; indexOf gives its position in the list.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
        idle();
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
