package in.delight.sonicvision.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import in.delight.sonicvision.R;
import in.delight.sonicvision.keys.SoundKeys;

import java.util.Map;

import timber.log.Timber;

/**
 * Functions shared by the audio theme activities and the settings fragments
 */
public class CommonFunctions {

    /**
     * Fills the preferences of a theme with the sounds of its base theme: the sounds stored
     * for the base theme, else the default sounds of the base theme
     *
     * @param context        used to get the preferences
     * @param themeName      name of the theme (and of its preferences) to be filled
     * @param baseThemeValue name of the theme whose sounds are taken
     * @return all that the preferences of the theme hold
     */
    public static Map<String, ?> constructUninitialisedTheme(Context context, String themeName, String baseThemeValue) {
        // The base theme's stored sounds win over its defaults, and the target theme's existing
        // values for these keys are overwritten.
        Timber.i("Constructing the theme: %s based on the theme: %s", themeName, baseThemeValue);
        SoundKeys soundKeys = SoundKeys.getInstance(context);
        SharedPreferences baseTheme = context.getSharedPreferences(baseThemeValue, Context.MODE_PRIVATE);
        SharedPreferences theme = context.getSharedPreferences(themeName, Context.MODE_PRIVATE);

        // The asset folder prefix of a default base theme
        String prepend = "";
        // Only the four default themes have asset folders. Any other base theme gets an empty
        // prefix, so a sound it does not store falls back to the bare key.
        if (baseThemeValue.equals(context.getString(R.string.key_theme_sonic_delight))) {
            prepend = "sd/";
        } else if (baseThemeValue.equals(context.getString(R.string.key_theme_voiceover))) {
            prepend = "vo/";
        } else if (baseThemeValue.equals(context.getString(R.string.key_theme_talkback))) {
            prepend = "tb/";
        } else if (baseThemeValue.equals(context.getString(R.string.key_theme_samsung_voice_assistant))) {
            prepend = "voa/";
        }

        // Only these 18 keys are filled, in any order. A sound key left out here is never copied
        // into a new theme.
        String[] keys = {soundKeys.clickKey, soundKeys.touchDownKey, soundKeys.touchUpKey,
                soundKeys.focusInteractiveKey, soundKeys.focusNoninteractiveKey, soundKeys.gestureStartKey,
                soundKeys.gestureEndKey, soundKeys.scrollKey, soundKeys.windowStateChangedKey,
                soundKeys.selectKey, soundKeys.longPressedKey, soundKeys.textChangedKey,
                soundKeys.textSelectionChangedKey, soundKeys.chargerConnectedKey, soundKeys.chargerDisconnectedKey,
                soundKeys.screenOnKey, soundKeys.screenOffKey, soundKeys.deviceUnlockKey};

        SharedPreferences.Editor editor = theme.edit();
        for (String key : keys) {
            // For example, a VoiceOver base with no stored click sound gives "vo/click_sound".
            editor.putString(key, baseTheme.getString(key, prepend + key));
        }
        // commit writes synchronously, so the theme's preference file is on disk once this
        // returns.
        editor.commit();

        Timber.i("Theme: %s is constructed", themeName);
        // This holds every entry of the theme, including keys it held beyond the 18 filled here.
        return theme.getAll();
    }

    /**
     * Gives the title of a custom theme, which its preferences hold once the theme is imported
     *
     * @param context    used to get the preferences
     * @param themeValue name of the theme (and of its preferences)
     * @return the stored title, else the name without the branding
     */
    public static String getThemeTitle(Context context, String themeValue) {
        // The fallback removes every occurrence of the branding, so "SonicVision-Rain" gives
        // "Rain". A name without the branding comes back as it is.
        return context.getSharedPreferences(themeValue, Context.MODE_PRIVATE).getString(
                context.getString(R.string.key_theme_title), themeValue.replace(CommonVariables.themeTitleBranding, ""));
    }

    /**
     * @return whether a user is signed in
     */
    public static boolean isSignedIn() {
        // The current user is null while signed out.
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Tells the user why a permission is needed
     *
     * @param context the activity which shows the alert
     * @param message the reason of the permission
     */
    public static void showPermissionRationaleAlert(Context context, String message) {
        Timber.i("Showing the permission rationale: %s", message);
        // The OK button has no listener. It only dismisses the alert and asks for nothing again.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
