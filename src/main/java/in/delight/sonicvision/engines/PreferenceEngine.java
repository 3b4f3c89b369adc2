/*
 * Holds the app's sound settings in memory and in the default SharedPreferences: a master on/off
 * switch, a volume, the current audio theme, and an on/off switch plus a sound path string for
 * each accessibility and device event. A single instance is created through getInstance. Its
 * constructor gets the SwitchKeys and SoundKeys holders, opens the default preferences and loads
 * every field. After that, loadPreference refreshes the one field tied to a changed key. Sound
 * defaults are built from a prefix chosen by currentAudioTheme. When the theme key changes, the
 * outgoing theme's sounds are saved to a private preference file named after that theme, and the
 * incoming theme's sounds are copied into the default preferences.
 */
package in.delight.sonicvision.engines;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.delight.sonicvision.R;
import in.delight.sonicvision.keys.SoundKeys;
import in.delight.sonicvision.keys.SwitchKeys;

import timber.log.Timber;

public class PreferenceEngine {

    /**
     * The single shared instance. It is null until the first getInstance call and null again after
     * shutdownPreferenceEngine.
     */
    private static PreferenceEngine ourInstance;

    /**
     * Used to read string resources and to open both the default preference file and the per-theme
     * preference files. The context given on the first getInstance call is kept for the instance's
     * whole lifetime.
     */
    private Context mContext;

    /**
     * These are public, so other code can read or write the default preferences directly. Both are
     * set to null by shutdownPreferenceEngine, so any later use of this instance that reaches them
     * throws NullPointerException.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferenceEditor;

    // Audibility Switch Preferences
    public boolean audibilitySwitch;

    // Volume Setting Preferences
    public float volume;

    // Current Audio Theme Preference
    public String currentAudioTheme;

    // Accessibility Events Switch Preferences
    public boolean clickSwitch;
    public boolean touchDownSwitch;
    public boolean touchUpSwitch;
    public boolean focusInteractiveSwitch;
    public boolean focusNoninteractiveSwitch;
    public boolean gestureStartSwitch;
    public boolean gestureEndSwitch;
    public boolean scrollSwitch;
    public boolean windowStateChangedSwitch;
    public boolean selectSwitch;
    public boolean longPressedSwitch;
    /**
     * Both text switches default to false when absent. Every other switch defaults to true through
     * the one-argument getSwitchPreference.
     */
    public boolean textChangedSwitch;
    public boolean textSelectionChangedSwitch;

    // Device Event Receivers Switch Preferences
    public boolean chargerConnectedSwitch;
    public boolean chargerDisconnectedSwitch;
    public boolean screenOnSwitch;
    public boolean screenOffSwitch;
    public boolean deviceUnlockSwitch;

    // Sound Preferences
    public String clickSound;
    /**
     * Each sound field holds a path-like string. When nothing is stored, it is the theme prefix
     * followed by the key itself: for a key K under the sonic delight theme, the value is "sd/" +
     * K.
     */
    public String touchDownSound;
    public String touchUpSound;
    public String focusInteractiveSound;
    public String focusNoninteractiveSound;
    public String gestureStartSound;
    public String gestureEndSound;
    public String scrollSound;
    public String windowStateChangedSound;
    public String selectSound;
    public String longPressedSound;
    public String textChangedSound;
    public String textSelectionChangedSound;
    public String chargerConnectedSound;
    public String chargerDisconnectedSound;
    public String screenOnSound;
    public String screenOffSound;
    public String deviceUnlockSound;

    /**
     * Their public key fields give the preference key strings that loadPreference matches and that
     * every load and save step reads. Each event has one switch key and one sound key.
     */
    private SwitchKeys switchKeys;
    private SoundKeys soundKeys;

    /**
     * Creates the instance lazily on the first call. Later calls return the same object and ignore
     * the context they pass.
     */
    public static PreferenceEngine getInstance(Context context) {
        if(null == ourInstance) {
            Timber.i("The instance of PreferenceEngine has not yet been created...");
            ourInstance = new PreferenceEngine(context);
        }
        Timber.i("Returning the instance to the requesting class. hashcode: %s", Integer.toString(ourInstance.hashCode()));
        return ourInstance;
    }

    /**
     * The order matters: the key holders and the preferences must exist before loadAllPreferences
     * runs, because loading reads keys from both.
     */
    private PreferenceEngine(Context context) {
        Timber.i("Creating the instance of the PreferenceEngine...");
        // Within this class the constructor is reached only from getInstance while ourInstance is
        // null, so this check does not trip on that path.
        if(ourInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        mContext = context;

        Timber.i("Getting the instance of the SwitchKeys");
        switchKeys = SwitchKeys.getInstance(mContext);
        Timber.i("Got the instance of SwitchKeys with the hashCode: %s", Integer.toString(switchKeys.hashCode()));

        Timber.i("Getting the instance of the SoundKeys");
        soundKeys = SoundKeys.getInstance(mContext);
        Timber.i("Got the instance of SoundKeys with the hashCode: %s", Integer.toString(soundKeys.hashCode()));

        Timber.i("Getting the default PreferenceManager");
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        Timber.i("Getting the preferenceEditor instance for the default preferenceManager");
        preferenceEditor = preferences.edit();

        // Loading here leaves every public field filled before getInstance returns the object to
        // its first caller.
        loadAllPreferences();
    }

    // Load the single preference
    public String loadPreference(String key) {
        // Re-reads only the field whose key equals the argument. Keys are compared in a fixed
        // order, switch key before sound key for each event, and the first match wins. A key that
        // matches nothing changes no field. The argument is returned unchanged in every case, and
        // a null key throws NullPointerException at the first equals call.
        Timber.i("Loading the preference with the key: %s", key);
        // For Audibility Switch
        if(key.equals(switchKeys.audibilityKey)) {
            audibilitySwitch = getSwitchPreference(key);
        }
        // For Volume Setting
        else if(key.equals(mContext.getString(R.string.key_audibility_volume))) {
            // The volume is stored as a string. The default "1.00f" parses to 1.0 because
            // parseFloat accepts a trailing f. There is no try here, so a stored string that isn't
            // a number throws NumberFormatException out of this method.
            volume = Float.parseFloat(preferences.getString(key, "1.00f"));
        }

        // For Accessibility Events' Switches
        else if(key.equals(switchKeys.clickKey)) {
            clickSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.clickKey)) {
            clickSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.touchDownKey)) {
            touchDownSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.touchDownKey)) {
            touchDownSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.touchUpKey)) {
            touchUpSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.touchUpKey)) {
            touchUpSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.focusInteractiveKey)) {
            focusInteractiveSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.focusInteractiveKey)) {
            focusInteractiveSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.focusNoninteractiveKey)) {
            focusNoninteractiveSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.focusNoninteractiveKey)) {
            focusNoninteractiveSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.gestureStartKey)) {
            gestureStartSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.gestureStartKey)) {
            gestureStartSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.gestureEndKey)) {
            gestureEndSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.gestureEndKey)) {
            gestureEndSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.scrollKey)) {
            scrollSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.scrollKey)) {
            scrollSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.windowStateChangedKey)) {
            windowStateChangedSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.windowStateChangedKey)) {
            windowStateChangedSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.selectKey)) {
            selectSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.selectKey)) {
            selectSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.longPressedKey)) {
            longPressedSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.longPressedKey)) {
            longPressedSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.textChangedKey)) {
            // Matches loadAllPreferences, which also uses false as the default for this switch, so
            // both paths give the same value when the key is absent.
            textChangedSwitch = getSwitchPreference(key, false);
        }
        else if(key.equals(soundKeys.textChangedKey)) {
            textChangedSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.textSelectionChangedKey)) {
            textSelectionChangedSwitch = getSwitchPreference(key, false);
        }
        else if(key.equals(soundKeys.textSelectionChangedKey)) {
            textSelectionChangedSound = getSoundPreference(key);
        }

        // For Device Event Receivers's Switches
        else if(key.equals(switchKeys.chargerConnectedKey)) {
            chargerConnectedSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.chargerConnectedKey)) {
            chargerConnectedSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.chargerDisconnectedKey)) {
            chargerDisconnectedSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.chargerDisconnectedKey)) {
            chargerDisconnectedSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.screenOnKey)) {
            screenOnSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.screenOnKey)) {
            screenOnSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.screenOffKey)) {
            screenOffSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.screenOffKey)) {
            screenOffSound = getSoundPreference(key);
        }

        else if(key.equals(switchKeys.deviceUnlockKey)) {
            deviceUnlockSwitch = getSwitchPreference(key);
        }
        else if(key.equals(soundKeys.deviceUnlockKey)) {
            deviceUnlockSound = getSoundPreference(key);
        }

        // Save the previous audio theme and load the newly chosen one
        else if(key.equals(mContext.getString(R.string.key_current_audio_theme))) {
            // At this point currentAudioTheme still names the outgoing theme, because it is
            // reassigned only on the next line. saveCurrentTheme therefore stores the sound values
            // currently in the default preferences under the old theme's file.
            if(!currentAudioTheme.isEmpty()) {
                saveCurrentTheme(currentAudioTheme);
            }
            // The field must be updated before loadAudioTheme, because
            // processPreferenceByThemeChange opens the theme file named by this field, not by its
            // prefix argument.
            currentAudioTheme = preferences.getString(key, mContext.getString(R.string.key_theme_sonic_delight));
            // This writes the stored sound values only. The in-memory sound fields keep their old
            // strings until loadPreference or loadAllPreferences reads each sound key again.
            loadAudioTheme(currentAudioTheme);
        }

        // The same key comes back whether or not a field was updated.
        return key;
    }

    /**
     * Fills every public field from the default preferences, with a switch and a sound for each
     * event.
     */
    public void loadAllPreferences() {
        Timber.i("Loading all preferences...");
        audibilitySwitch = getSwitchPreference(switchKeys.audibilityKey);

        // If the stored volume doesn't parse, the error is logged and volume keeps its previous
        // value, which is 0.0 on the very first load because that is a float field's default.
        try {
            volume = Float.parseFloat(preferences.getString(mContext.getString(R.string.key_audibility_volume), "1.00f"));
        }
        catch(Exception e) {
            Timber.e("Error while loading the volume preferencees: %s with the cause: %s", e.getMessage(), e.getCause());
        }
        // This must run before any getSoundPreference call below, because the sound defaults take
        // their prefix from currentAudioTheme.
        currentAudioTheme = preferences.getString(mContext.getString(R.string.key_current_audio_theme), mContext.getString(R.string.key_theme_sonic_delight));

        clickSwitch = getSwitchPreference(switchKeys.clickKey);
        clickSound = getSoundPreference(soundKeys.clickKey);

        touchDownSwitch = getSwitchPreference(switchKeys.touchDownKey);
        touchDownSound = getSoundPreference(soundKeys.touchDownKey);

        touchUpSwitch = getSwitchPreference(switchKeys.touchUpKey);
        touchUpSound = getSoundPreference(soundKeys.touchUpKey);

        focusInteractiveSwitch = getSwitchPreference(switchKeys.focusInteractiveKey);
        focusInteractiveSound = getSoundPreference(soundKeys.focusInteractiveKey);

        focusNoninteractiveSwitch = getSwitchPreference(switchKeys.focusNoninteractiveKey);
        focusNoninteractiveSound = getSoundPreference(soundKeys.focusNoninteractiveKey);

        gestureStartSwitch = getSwitchPreference(switchKeys.gestureStartKey);
        gestureStartSound = getSoundPreference(soundKeys.gestureStartKey);

        gestureEndSwitch = getSwitchPreference(switchKeys.gestureEndKey);
        gestureEndSound = getSoundPreference(soundKeys.gestureEndKey);

        scrollSwitch = getSwitchPreference(switchKeys.scrollKey);
        scrollSound = getSoundPreference(soundKeys.scrollKey);

        windowStateChangedSwitch = getSwitchPreference(switchKeys.windowStateChangedKey);
        windowStateChangedSound = getSoundPreference(soundKeys.windowStateChangedKey);

        selectSwitch = getSwitchPreference(switchKeys.selectKey);
        selectSound = getSoundPreference(soundKeys.selectKey);

        longPressedSwitch = getSwitchPreference(switchKeys.longPressedKey);
        longPressedSound = getSoundPreference(soundKeys.longPressedKey);

        textChangedSwitch = getSwitchPreference(switchKeys.textChangedKey, false);
        textChangedSound = getSoundPreference(soundKeys.textChangedKey);

        textSelectionChangedSwitch = getSwitchPreference(switchKeys.textSelectionChangedKey, false);
        textSelectionChangedSound = getSoundPreference(soundKeys.textSelectionChangedKey);

        chargerConnectedSwitch = getSwitchPreference(switchKeys.chargerConnectedKey);
        chargerConnectedSound = getSoundPreference(soundKeys.chargerConnectedKey);

        chargerDisconnectedSwitch = getSwitchPreference(switchKeys.chargerDisconnectedKey);
        chargerDisconnectedSound = getSoundPreference(soundKeys.chargerDisconnectedKey);

        screenOnSwitch = getSwitchPreference(switchKeys.screenOnKey);
        screenOnSound = getSoundPreference(soundKeys.screenOnKey);

        screenOffSwitch = getSwitchPreference(switchKeys.screenOffKey);
        screenOffSound = getSoundPreference(soundKeys.screenOffKey);

        deviceUnlockSwitch = getSwitchPreference(switchKeys.deviceUnlockKey);
        deviceUnlockSound = getSoundPreference(soundKeys.deviceUnlockKey);

    }


    // Function to load the specified switch preference
    private boolean getSwitchPreference(String key) {
        // Switches default to true when nothing is stored under the key.
        return getSwitchPreference(key, true);
    }

    /**
     * Returns the stored boolean, or defaultValue when the key is absent, and logs the key and
     * value.
     */
    private boolean getSwitchPreference(String key, boolean defaultValue) {
        // Get the value
        boolean value = preferences.getBoolean(key, defaultValue);
        Timber.i("%s = %s", key, Boolean.toString(value));
        return value;
    }


    // Function to load the specified sound preference
    private String getSoundPreference(String key) {
        // Logs the key and value by default. saveCurrentTheme passes false instead, because
        // saveThemeSpecificPreference logs the same pair.
        return getSoundPreference(key, true);
    }

    /**
     * Picks a prefix from currentAudioTheme for four known themes. With any other theme name the
     * prefix stays empty, and the default becomes the bare key. The default is used only when
     * nothing is stored under the key.
     */
    private String getSoundPreference(String key, boolean log) {
        // String to be used as prepend for a value
        String prepend = "";

        // Pick the asset folder prefix of the current audio theme
        if(currentAudioTheme.equals(mContext.getString(R.string.key_theme_sonic_delight))) {
            prepend = "sd/";
        }
        else if(currentAudioTheme.equals(mContext.getString(R.string.key_theme_voiceover))) {
            prepend = "vo/";
        }
        else if(currentAudioTheme.equals(mContext.getString(R.string.key_theme_talkback))) {
            prepend = "tb/";
        }
        else if(currentAudioTheme.equals(mContext.getString(R.string.key_theme_samsung_voice_assistant))) {
            prepend = "voa/";
        }

        // Load the preference
        String value = preferences.getString(key, prepend + key);
        if(log)
            Timber.i("%s = %s", key, value);

        return value;
    }

    /**
     * Opens a private preference file whose name is the theme string, then writes each of the
     * eighteen sound keys into it. Each value is the stored sound if one exists, or else the
     * prefix default for currentAudioTheme. The parameter shadows the field of the same name, but
     * both hold the same value when loadPreference calls this.
     */
    private void saveCurrentTheme(String currentAudioTheme) {
        Timber.i("Saving the theme: %s", currentAudioTheme);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(currentAudioTheme, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Save the current theme
        Timber.i("Starting to feed the preferences for the chosen theme in the theme specific preferenceEditor instance");
        saveThemeSpecificPreference(soundKeys.clickKey, getSoundPreference(soundKeys.clickKey, false), editor);
        saveThemeSpecificPreference(soundKeys.touchDownKey, getSoundPreference(soundKeys.touchDownKey, false), editor);
        saveThemeSpecificPreference(soundKeys.touchUpKey, getSoundPreference(soundKeys.touchUpKey, false), editor);
        saveThemeSpecificPreference(soundKeys.focusInteractiveKey, getSoundPreference(soundKeys.focusInteractiveKey, false), editor);
        saveThemeSpecificPreference(soundKeys.focusNoninteractiveKey, getSoundPreference(soundKeys.focusNoninteractiveKey, false), editor);
        saveThemeSpecificPreference(soundKeys.gestureStartKey, getSoundPreference(soundKeys.gestureStartKey, false), editor);
        saveThemeSpecificPreference(soundKeys.gestureEndKey, getSoundPreference(soundKeys.gestureEndKey, false), editor);
        saveThemeSpecificPreference(soundKeys.scrollKey, getSoundPreference(soundKeys.scrollKey, false), editor);
        saveThemeSpecificPreference(soundKeys.windowStateChangedKey, getSoundPreference(soundKeys.windowStateChangedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.selectKey, getSoundPreference(soundKeys.selectKey, false), editor);
        saveThemeSpecificPreference(soundKeys.longPressedKey, getSoundPreference(soundKeys.longPressedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.textChangedKey, getSoundPreference(soundKeys.textChangedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.textSelectionChangedKey, getSoundPreference(soundKeys.textSelectionChangedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.chargerConnectedKey, getSoundPreference(soundKeys.chargerConnectedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.chargerDisconnectedKey, getSoundPreference(soundKeys.chargerDisconnectedKey, false), editor);
        saveThemeSpecificPreference(soundKeys.screenOnKey, getSoundPreference(soundKeys.screenOnKey, false), editor);
        saveThemeSpecificPreference(soundKeys.screenOffKey, getSoundPreference(soundKeys.screenOffKey, false), editor);
        saveThemeSpecificPreference(soundKeys.deviceUnlockKey, getSoundPreference(soundKeys.deviceUnlockKey, false), editor);
        Timber.i("Theme %s is saved successfully", currentAudioTheme);
    }

    /**
     * Commits after every key, so each value is written to storage synchronously before the next
     * one is put.
     */
    private void saveThemeSpecificPreference(String key, String value, SharedPreferences.Editor editor) {
        Timber.i("%s = %s", key, value);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Uses the same theme-to-prefix mapping as getSoundPreference. Here the prefix serves only as
     * the fallback for sound keys the theme's file doesn't contain.
     */
    private void loadAudioTheme(String audioThemeName) {
        Timber.i("Got the request for loading the theme: %s", audioThemeName);

        // Variable to hold the prepend prefix for the keys to get from the default theme
        String prepend = "";

        // Set the prepend preference according to the theme
        if (audioThemeName.equals(mContext.getString(R.string.key_theme_sonic_delight))) {
            prepend = "sd/";
        }
        else if (audioThemeName.equals(mContext.getString(R.string.key_theme_voiceover))) {
            prepend = "vo/";
        }
        else if (audioThemeName.equals(mContext.getString(R.string.key_theme_talkback))) {
            prepend = "tb/";
        }
        else if(audioThemeName.equals(mContext.getString(R.string.key_theme_samsung_voice_assistant))) {
            prepend = "voa/";
        }

        // Retrieve the theme specific preference into the current theme
        Timber.i("Loading the preferences for the theme");
        // Each call opens fresh editors and commits on its own, so every sound key is written
        // separately in this order.
        processPreferenceByThemeChange(soundKeys.clickKey, prepend);
        processPreferenceByThemeChange(soundKeys.touchDownKey, prepend);
        processPreferenceByThemeChange(soundKeys.touchUpKey, prepend);
        processPreferenceByThemeChange(soundKeys.focusInteractiveKey, prepend);
        processPreferenceByThemeChange(soundKeys.focusNoninteractiveKey, prepend);
        processPreferenceByThemeChange(soundKeys.gestureStartKey, prepend);
        processPreferenceByThemeChange(soundKeys.gestureEndKey, prepend);
        processPreferenceByThemeChange(soundKeys.scrollKey, prepend);
        processPreferenceByThemeChange(soundKeys.windowStateChangedKey, prepend);
        processPreferenceByThemeChange(soundKeys.selectKey, prepend);
        processPreferenceByThemeChange(soundKeys.longPressedKey, prepend);
        processPreferenceByThemeChange(soundKeys.textChangedKey, prepend);
        processPreferenceByThemeChange(soundKeys.textSelectionChangedKey, prepend);
        processPreferenceByThemeChange(soundKeys.chargerConnectedKey, prepend);
        processPreferenceByThemeChange(soundKeys.chargerDisconnectedKey, prepend);
        processPreferenceByThemeChange(soundKeys.screenOnKey, prepend);
        processPreferenceByThemeChange(soundKeys.screenOffKey, prepend);
        processPreferenceByThemeChange(soundKeys.deviceUnlockKey, prepend);
        Timber.i("Theme: %s is loaded", audioThemeName);
    }

    /**
     * For one sound key, takes the value from the current theme's file, or prefix + key when
     * absent, and commits it to the default preferences. If the theme file has no entries at all,
     * the value is also written into it. Once one key has been written there, the file is no
     * longer empty, so within a single loadAudioTheme pass this branch writes only the first key
     * processed.
     */
    private void processPreferenceByThemeChange(String key, String prepend) {
        // The default preferences opened here are the same file that the preferences field reads,
        // so values committed here show up in later getString calls on that field.
        SharedPreferences.Editor defaultEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        SharedPreferences currentSharedPreferences = mContext.getSharedPreferences(currentAudioTheme, Context.MODE_PRIVATE);
        SharedPreferences.Editor currentEditor = currentSharedPreferences.edit();

        // Get the current theme's specific preference
        String value = currentSharedPreferences.getString(key, prepend + key);

        Timber.i("The retrieved preference from the current theme: %s = %s", key, value);

        // Set the default preferences
        defaultEditor.putString(key, value);
        defaultEditor.commit();

        if(currentSharedPreferences.getAll().isEmpty()) {
            Timber.i("Current theme is empty");
            currentEditor.putString(key, value).commit();
        }
    }

    /**
     * Clears every key in the default preference file through the shared editor. The per-theme
     * files and the in-memory fields are not touched, so the fields keep their values until they
     * are loaded again.
     */
    public void resetPreferences() {
        preferenceEditor.clear().commit();
    }

    /**
     * Sets ourInstance to null, so the next getInstance call builds a fresh instance from the
     * context it is given. The try block exists because finalize is declared to throw Throwable,
     * which must be caught here.
     */
    public void shutdownPreferenceEngine() {
        Timber.i("Shutting down the PreferenceEngine");
        preferences = null;
        preferenceEditor = null;
        try {
            ourInstance = null;
            finalize();
            System.gc();
        }
        catch (Throwable throwable) {
            Timber.e("Error while shutting down: %s with the cause: %s", throwable.getMessage(), throwable.getCause());
            throwable.printStackTrace();
        }
    }
}
