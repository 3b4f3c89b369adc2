/*
 * Keeps one shared object whose public fields hold the strings of the switch-related string
 * resources, so callers read a field instead of looking the resource up each time. getInstance
 * builds the object on its first call from the Context passed in and returns that same object on
 * every later call. The private constructor reads nineteen string resources, the eighteen event
 * switches plus an audibility switch, and stores each in its matching field.
 */
package in.delight.sonicvision.keys;

import android.content.Context;

import in.delight.sonicvision.R;

import timber.log.Timber;

/**
 * Helps to store {@link SwitchKeys} in memory to minimize accessing the resources.xml again and again
 */
public class SwitchKeys {
    /**
     * Holds the single shared object; it stays null until the first getInstance call, and that
     * call is the only place it is assigned.
     */
    private static SwitchKeys ourInstance = null;
    private Context context;

    /**
     * audibilityKey has no counterpart in SoundKeys; every other field here shares its name with a
     * SoundKeys field but is read from the resource ending in _switch instead of _sound.
     */
    public String audibilityKey;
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
     * Gets the instance of SwitchKeys, creating it on the first call
     *
     * @return the instance of SwitchKeys
     */
    public static SwitchKeys getInstance(Context context) {
        // Only the first call builds the object, so every field comes from the Context of the
        // first caller; contexts passed on later calls are not read.
        if (ourInstance == null) {
            Timber.i("The instance of SwitchKeys has not yet been created...");
            ourInstance = new SwitchKeys(context);
        }
        Timber.i("Returning the instance to the requesting class. hashcode: %s", Integer.toString(ourInstance.hashCode()));

        return ourInstance;
    }

    /**
     * Instantiates the instance of {@link SwitchKeys}
     *
     * @param context to load the SwitchKeys from the string resources
     * @throws RuntimeException if the instance has already been created
     */
    private SwitchKeys(Context context) {
        Timber.i("Creating the instance of SwitchKeys");

        // getInstance reaches the constructor only while ourInstance is null, so this throws only
        // if the constructor is run by some other route after an instance exists.
        if (ourInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        this.context = context;
        // The fields are filled once here and never reread, so a changed resource value is not
        // reflected until a new instance is created, which getInstance never does after the first.
        audibilityKey = context.getString(R.string.key_audibility_switch);
        clickKey = context.getString(R.string.key_click_switch);
        touchDownKey = context.getString(R.string.key_touch_down_switch);
        touchUpKey = context.getString(R.string.key_touch_up_switch);
        focusInteractiveKey = context.getString(R.string.key_focus_interactive_switch);
        focusNoninteractiveKey = context.getString(R.string.key_focus_noninteractive_switch);
        gestureStartKey = context.getString(R.string.key_gesture_start_switch);
        gestureEndKey = context.getString(R.string.key_gesture_end_switch);
        scrollKey = context.getString(R.string.key_scroll_switch);
        windowStateChangedKey = context.getString(R.string.key_window_state_changed_switch);
        selectKey = context.getString(R.string.key_select_switch);
        longPressedKey = context.getString(R.string.key_long_pressed_switch);
        textChangedKey = context.getString(R.string.key_text_changed_switch);
        textSelectionChangedKey = context.getString(R.string.key_text_selection_changed_switch);
        chargerConnectedKey = context.getString(R.string.key_charger_connected_switch);
        chargerDisconnectedKey = context.getString(R.string.key_charger_disconnected_switch);
        screenOnKey = context.getString(R.string.key_screen_on_switch);
        screenOffKey = context.getString(R.string.key_screen_off_switch);
        deviceUnlockKey = context.getString(R.string.key_device_unlock_switch);
    }
}
