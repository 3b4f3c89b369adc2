package in.delight.sonicvision.engines;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import in.delight.sonicvision.R;
import in.delight.sonicvision.keys.SoundKeys;
import in.delight.sonicvision.utils.AccessibilityEventGenerator;

import java.io.IOException;

import timber.log.Timber;

public class SoundEngine implements SoundPool.OnLoadCompleteListener {

    /**
     * SoundPool sample IDs, one per effect. Each is 0 until its first load and stays 0 when its
     * asset cannot be opened; callers pass these values to playSound.
     */
    public int clickSound, touchDownSound, touchUpSound, focusInteractiveSound, focusNoninteractiveSound,
            gestureStartSound, gestureEndSound, scrollSound, windowStateChangedSound, selectSound,
            longPressedSound, textChangedSound, textSelectionChangedSound, chargerConnectedSound,
            chargerDisconnectedSound, screenOnSound, screenOffSound, deviceUnlockSound;

    /**
     * Used to open the assets and to resolve the theme folder names from string resources.
     */
    private Context mContext;

    /**
     * Supplies the stored sound locations through its preferences field and the playback volume
     * used by playSound(int).
     */
    private PreferenceEngine preferenceEngine;

    /**
     * Holds the preference keys naming each effect; loadSound and loadAllSounds match on them.
     */
    private SoundKeys soundKeys;

    // An instance of the SoundPool class which will hold all the sound effects.
    private SoundPool soundPool;

    /**
     * Announces asset files that could not be opened.
     */
    private AccessibilityEventGenerator accessEventGenerator;

    // The single instance of the SoundEngine, created lazily in getInstance().
    private static SoundEngine ourInstance;

    /**
     * Returns the shared engine and builds it on the first call. Only the first caller's context
     * reaches the constructor, so a context passed on a later call is ignored.
     */
    public static SoundEngine getInstance(Context context) {


        if (ourInstance == null) {
            Timber.i("SoundEngine instance has not yet been created...");
            // Create a new instance of SoundEngine class using the private constructor.
            ourInstance = new SoundEngine(context);
        }

        Timber.i("Returning the instance to the requesting class. hashcode: %s",
                Integer.toString(ourInstance.hashCode()));
        return ourInstance;
    }

    private SoundEngine(Context context) {

        Timber.i("Creating the instance of SoundEngine");

        mContext = context;

        Timber.i("Getting the instance of the PreferenceEngine");
        preferenceEngine = PreferenceEngine.getInstance(mContext);
        Timber.i("Got the instance of PreferenceEngine with the hashCode: %s",
                Integer.toString(preferenceEngine.hashCode()));

        Timber.i("Getting the instance of SoundKeys");
        soundKeys = SoundKeys.getInstance(context);
        Timber.i("Got the instance of SoundKeys with the hashCode: %s",
                Integer.toString(soundKeys.hashCode()));

        Timber.i("Getting the instance of AccessEventGenerator");
        accessEventGenerator = AccessibilityEventGenerator.getInstance(context);
        Timber.i("Got the instance of AccessEventGenerator with the hashCode: %s",
                Integer.toString(accessEventGenerator.hashCode()));

        // The pool must exist before any load call, and all preferences must be loaded before
        // loadAllSounds reads locations from them.
        createSoundPool();

        // Now first load all the preferences.
        Timber.i("Now going to load all preferences");
        preferenceEngine.loadPreference("all");

        Timber.i("Going to load all sounds");
        loadAllSounds();

    }

    /**
     * Builds the pool with room for ten simultaneous streams. From Lollipop on, it is tagged as
     * low-latency accessibility sonification audio. Older devices fall back to the music stream
     * through the older constructor, with its quality argument set to 0.
     */
    protected void createSoundPool() {

        Timber.i("Creating and initialising the SoundPool object");

        // Check the android version for which the SoundPool class is being initiated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The following code to create and
            // initialise the SoundPool object is meant for Lollipop+ devices.
            Timber.i("Got the SDK %s , using the newer method to initialise the SoundPool", Build.VERSION.SDK);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    .build();

            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();

        } else {
            Timber.i("Got the SDK %s , using the older method to initialise the SoundPool", Build.VERSION.SDK);
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // Set the OnLoadCompleteListener to this class.
        soundPool.setOnLoadCompleteListener(this);
    }

    /**
     * Reloads one effect after a preference change. The key picks which field to overwrite, and
     * value is handed to the loader as its lookup key. The location stored under value is used, or
     * value itself when nothing is stored under it. A key matching none of the effects loads
     * nothing, and the key is returned unchanged.
     */
    public String loadSound(String key, String value) {

        Timber.i("Loading the sound: %s = %s", key, value);

        if (key.equals(soundKeys.clickKey)) {
            clickSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.touchDownKey)) {
            touchDownSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.touchUpKey)) {
            touchUpSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.focusInteractiveKey)) {
            focusInteractiveSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.focusNoninteractiveKey)) {
            focusNoninteractiveSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.gestureStartKey)) {
            gestureStartSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.gestureEndKey)) {
            gestureEndSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.scrollKey)) {
            scrollSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.windowStateChangedKey)) {
            windowStateChangedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.selectKey)) {
            selectSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.longPressedKey)) {
            longPressedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.textChangedKey)) {
            textChangedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.textSelectionChangedKey)) {
            textSelectionChangedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.chargerConnectedKey)) {
            chargerConnectedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.chargerDisconnectedKey)) {
            chargerDisconnectedSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.screenOnKey)) {
            screenOnSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.screenOffKey)) {
            screenOffSound = loadSoundfromDeviceOrAssets(value);
        } else if (key.equals(soundKeys.deviceUnlockKey)) {
            deviceUnlockSound = loadSoundfromDeviceOrAssets(value);
        }


        return key; // Return key.
    }

    /**
     * Reloads every effect from its stored location. Unloading first frees the samples loaded
     * earlier; on the constructor's call every ID is still 0, so there is nothing loaded to free.
     */
    public void loadAllSounds() {

        unloadAllSounds(); // Let's first unload all the samples.

        clickSound = loadSoundfromDeviceOrAssets(soundKeys.clickKey);
        touchDownSound = loadSoundfromDeviceOrAssets(soundKeys.touchDownKey);
        touchUpSound = loadSoundfromDeviceOrAssets(soundKeys.touchUpKey);
        focusInteractiveSound = loadSoundfromDeviceOrAssets(soundKeys.focusInteractiveKey);
        focusNoninteractiveSound = loadSoundfromDeviceOrAssets(soundKeys.focusNoninteractiveKey);
        gestureStartSound = loadSoundfromDeviceOrAssets(soundKeys.gestureStartKey);
        gestureEndSound = loadSoundfromDeviceOrAssets(soundKeys.gestureEndKey);
        scrollSound = loadSoundfromDeviceOrAssets(soundKeys.scrollKey);
        windowStateChangedSound = loadSoundfromDeviceOrAssets(soundKeys.windowStateChangedKey);
        selectSound = loadSoundfromDeviceOrAssets(soundKeys.selectKey);
        longPressedSound = loadSoundfromDeviceOrAssets(soundKeys.longPressedKey);
        textChangedSound = loadSoundfromDeviceOrAssets(soundKeys.textChangedKey);
        textSelectionChangedSound = loadSoundfromDeviceOrAssets(soundKeys.textSelectionChangedKey);
        chargerConnectedSound = loadSoundfromDeviceOrAssets(soundKeys.chargerConnectedKey);
        chargerDisconnectedSound = loadSoundfromDeviceOrAssets(soundKeys.chargerDisconnectedKey);
        screenOnSound = loadSoundfromDeviceOrAssets(soundKeys.screenOnKey);
        screenOffSound = loadSoundfromDeviceOrAssets(soundKeys.screenOffKey);
        deviceUnlockSound = loadSoundfromDeviceOrAssets(soundKeys.deviceUnlockKey);

    }

    /**
     * Resolves the location stored under key, loads it into the pool and returns the sample ID, or
     * 0 when an asset cannot be opened. getString falls back to key itself when nothing is stored,
     * so an unset effect is looked up as an asset by its key name.
     */
    private int loadSoundfromDeviceOrAssets(String key) {

        String soundLocation = preferenceEngine.preferences.getString(key, key);

        Timber.i("Loading the sound: %s", soundLocation);

        int soundID = 0;

        if (soundLocation.contains("browse://")) {
            // The sound is present on the external storage.
            // Just strip the prefix "browse://" from it and load the rest as a file path.

            String uri = soundLocation.replace("browse://", "");
            soundID = soundPool.load(uri, 1);

            Timber.i("Loding the sound: %s with ID: %s", uri, Integer.toString(soundID));
        } else {

            AssetManager assetManager = mContext.getAssets();

            try {
                // Okay so the sound must be present in the assets directory.
                String subFolderName;

                // The first theme prefix found, tested in the order sd/, vo/, tb/, voa/, is
                // removed and selects the asset subfolder. A location with none of them uses the
                // same folder as sd/.
                if (soundLocation.contains("sd/")) {
                    soundLocation = soundLocation.replace("sd/", "");
                    subFolderName = mContext.getString(R.string.key_theme_sonic_delight);
                } else if (soundLocation.contains("vo/")) {
                    soundLocation = soundLocation.replace("vo/", "");
                    subFolderName = mContext.getString(R.string.key_theme_voiceover);
                } else if (soundLocation.contains("tb/")) {
                    soundLocation = soundLocation.replace("tb/", "");
                    subFolderName = mContext.getString(R.string.key_theme_talkback);
                } else if (soundLocation.contains("voa/")) {
                    soundLocation = soundLocation.replace("voa/", "");
                    subFolderName = mContext.getString(R.string.key_theme_samsung_voice_assistant);
                }
                else {
                    subFolderName = mContext.getString(R.string.key_theme_sonic_delight);
                }

                // Drops the last six characters of the remaining name and appends .ogg. For
                // example, a 12-character name keeps its first 6, giving subfolder + "/" + those 6
                // + ".ogg". A name shorter than six characters makes substring throw
                // StringIndexOutOfBoundsException, which the IOException handler below does not
                // catch.
                String path = subFolderName + "/" + soundLocation.substring(0, soundLocation.length() - 6) + ".ogg";
                // openFd throws IOException, for example when no asset exists at path; the catch
                // below then leaves soundID at 0.
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(path);
                soundID = soundPool.load(assetFileDescriptor, 1);
                assetFileDescriptor.close();

                Timber.i("Loaded the sound: %s with ID: %s", path, Integer.toString(soundID));
            } catch (IOException e) {
                Timber.e("Error while loading the sound: %s with the cause: %s", e.getMessage(), e.getCause());

                e.printStackTrace();

                // The failure is announced as the exception message followed by " not found", and
                // loading of the remaining effects continues.
                accessEventGenerator.sendEvent(e.getMessage() + " not found");
            }
        }


        return soundID;
    }


    /**
     * Plays a sample on both channels at the stored preference volume, with priority 1, no looping
     * (loop 0) and normal rate 1. It returns the sample ID it was given, not the stream ID from
     * play.
     */
    public int playSound(int soundID) {
        soundPool.play(soundID, preferenceEngine.volume, preferenceEngine.volume, 1, 0, 1f);
        return soundID;
    }

    /**
     * Same as playSound(int), but with caller-chosen channel volumes and playback rate.
     */
    public int playSound(int soundID, float leftVolume, float rightVolume, float rate) {
        soundPool.play(soundID, leftVolume, rightVolume, 1, 0, rate);
        return soundID;
    }

    /**
     * Frees one sample and returns the ID passed in.
     */
    public int unloadSound(int soundID) {
        soundPool.unload(soundID);
        return soundID;
    }

    /**
     * Frees the samples held by all eighteen effect fields; the fields keep their old ID values
     * afterwards.
     */
    public void unloadAllSounds() {
        soundPool.unload(clickSound);
        soundPool.unload(touchDownSound);
        soundPool.unload(touchUpSound);
        soundPool.unload(focusInteractiveSound);
        soundPool.unload(focusNoninteractiveSound);
        soundPool.unload(gestureStartSound);
        soundPool.unload(gestureEndSound);
        soundPool.unload(scrollSound);
        soundPool.unload(windowStateChangedSound);
        soundPool.unload(selectSound);
        soundPool.unload(longPressedSound);
        soundPool.unload(textChangedSound);
        soundPool.unload(textSelectionChangedSound);
        soundPool.unload(chargerConnectedSound);
        soundPool.unload(chargerDisconnectedSound);
        soundPool.unload(screenOnSound);
        soundPool.unload(screenOffSound);
        soundPool.unload(deviceUnlockSound);
    }

    /**
     * A function of the OnLoadCompleteListener interface.
     * Executed when a sound file is loaded in the SoundPool.
     *
     * @param soundPool The SoundPool object used for playing the sounds.
     * @param sampleId  The unique ID of the loaded sound.
     * @param status    Status of the load command.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Nothing to do here.
    }

    /**
     * Unloads every sample, releases the pool and clears the singleton, so the next getInstance
     * call constructs a new engine with a new pool. This instance's pool is not usable after
     * release.
     */
    public void shutdownSoundEngine() {
        Timber.i("Shutting down the SoundEngine");

        // First take down all the lights (in this case sounds).
        unloadAllSounds();
        soundPool.release();

        // Now drop the singleton instance and request a garbage collection.
        try {
            ourInstance = null;
            // finalize is declared to throw Throwable, which is why these calls sit inside a catch
            // of Throwable.
            finalize();
            System.gc();
        } catch (Throwable throwable) {
            Timber.e("Error while shutting down: %s with the cause: %s",
                    throwable.getMessage(), throwable.getCause());

            throwable.printStackTrace();
        }

    }
}
