/*
 * Keeps one shared object whose public fields hold the strings of the sound-related string
 * resources, so callers read a field instead of looking the resource up each time. getInstance
 * builds the object on its first call from the Context passed in and returns that same object on
 * every later call. The private constructor reads eighteen string resources and stores each in its
 * matching field.
 */
package in.delight.sonicvision.keys;

import android.content.Context;

import in.delight.sonicvision.R;

import timber.log.Timber;

/**
 * Helps to store {@link SoundKeys} in memory to minimize accessing the resources.xml again and again
 */
public class SoundKeys {
    /**
     * Holds the single shared object; it stays null until the first getInstance call, and that
     * call is the only place it is assigned.
     */
    private static SoundKeys ourInstance = null;
    private Context context;

    /**
     * Each of these fields is filled once in the constructor from the resource of the same name
     * ending in _sound; they are public and not final, so a write by one caller is seen by every
     * other caller.
     */
    public String clickKey;
    public String touchDownKey;
    public String touchUpKey;
    public String focusInteractiveKey;
    public String focusNoninteractiveKey;
    public String gestureStartKey;
    public String gestureEndKey;
    public String scrollKey;
    public String windowStateChangedKey;
    public String selectKey;
    public String longPressedKey;
    public String textChangedKey;
    public String textSelectionChangedKey;
    public String chargerConnectedKey;
    public String chargerDisconnectedKey;
    public String screenOnKey;
    public String screenOffKey;
    public String deviceUnlockKey;

    /**
     * Gets the instance of SoundKeys, creating it on the first call
     *
     * @return the instance of SoundKeys
     */
    public static SoundKeys getInstance(Context context) {
        // Only the first call builds the object, so every field comes from the Context of the
        // first caller; contexts passed on later calls are not read.
        if (ourInstance == null) {
            Timber.i("The instance of SoundKeys has not yet been created...");
            ourInstance = new SoundKeys(context);
        }
        Timber.i("Returning the instance to the requesting class. hashcode: %s", Integer.toString(ourInstance.hashCode()));

        return ourInstance;
    }

    /**
     * Instantiates the instance of {@link SoundKeys}
     *
     * @param context to load the keys from the string resources
     * @throws RuntimeException if the instance has already been created
     */
    private SoundKeys(Context context) {
        Timber.i("Creating the instance of SoundKeys");

        // getInstance reaches the constructor only while ourInstance is null, so this throws only
        // if the constructor is run by some other route after an instance exists.
        if (ourInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        this.context = context;
        // Every getString call returns the resource for the current configuration at construction
        // time, and the results are kept as they are afterwards.
        clickKey = context.getString(R.string.key_click_sound);
        touchDownKey = context.getString(R.string.key_touch_down_sound);
        touchUpKey = context.getString(R.string.key_touch_up_sound);
        focusInteractiveKey = context.getString(R.string.key_focus_interactive_sound);
        focusNoninteractiveKey = context.getString(R.string.key_focus_noninteractive_sound);
        gestureStartKey = context.getString(R.string.key_gesture_start_sound);
        gestureEndKey = context.getString(R.string.key_gesture_end_sound);
        scrollKey = context.getString(R.string.key_scroll_sound);
        windowStateChangedKey = context.getString(R.string.key_window_state_changed_sound);
        selectKey = context.getString(R.string.key_select_sound);
        longPressedKey = context.getString(R.string.key_long_pressed_sound);
        textChangedKey = context.getString(R.string.key_text_changed_sound);
        textSelectionChangedKey = context.getString(R.string.key_text_selection_changed_sound);
        chargerConnectedKey = context.getString(R.string.key_charger_connected_sound);
        chargerDisconnectedKey = context.getString(R.string.key_charger_disconnected_sound);
        screenOnKey = context.getString(R.string.key_screen_on_sound);
        screenOffKey = context.getString(R.string.key_screen_off_sound);
        deviceUnlockKey = context.getString(R.string.key_device_unlock_sound);
    }
}
