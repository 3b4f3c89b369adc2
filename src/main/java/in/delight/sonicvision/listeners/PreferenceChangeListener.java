package in.delight.sonicvision.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.utils.AccessibilityEventGenerator;

import timber.log.Timber;

/**
 * Resolve the changes made by the user.
 * Detects the changed value of a particular sound, loads it and stores it in the preferences of the current audio theme
 */
public class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context mContext;
    private PreferenceEngine preferenceEngine;
    private SoundEngine soundEngine;
    private AccessibilityEventGenerator accessEventGenerator;

    private String className;

    /**
     * Instantiates a new instance of this class
     *
     * @param context   used to get the engines and the preferences
     * @param className name of the class that created the instance
     */
    public PreferenceChangeListener(Context context, String className) {
        Timber.i("Creating the instance of PreferenceChangeListener");
        mContext = context;
        this.className = className;

        Timber.i("Getting the instance of the PreferenceEngine");
        preferenceEngine = PreferenceEngine.getInstance(context);
        Timber.i("Got the instance of PreferenceEngine with the hashCode: %s", Integer.toString(preferenceEngine.hashCode()));

        Timber.i("Getting the instance of the SoundEngine");
        soundEngine = SoundEngine.getInstance(context);
        Timber.i("Got the instance of SoundEngine with the hashCode: %s", Integer.toString(soundEngine.hashCode()));

        Timber.i("Getting the instance of AccessEventGenerator");
        accessEventGenerator = AccessibilityEventGenerator.getInstance(context);
        Timber.i("Got the instance of AccessEventGenerator with the hashCode: %s", Integer.toString(accessEventGenerator.hashCode()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        if (!key.contains("_sound")) {
            preferenceEngine.loadPreference(key);
        } else if (key.contains("_sound")) {
            // get the updated value from SharedPreferences and load the sound
            String value = sharedPref.getString(key, "");
            soundEngine.loadSound(key, value);

            String audioTheme = preferenceEngine.currentAudioTheme;

            // keep the chosen sound in the preferences of the current audio theme
            SharedPreferences.Editor editor = mContext.getSharedPreferences(audioTheme, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        }

        Timber.i("Loaded the updated preference with key: %s", key);
    }
}
