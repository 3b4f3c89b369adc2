/*
 * Stand-in for the support library's preference-v7 PreferenceManager (not served by any registry here):
 * the default SharedPreferences are the same file as android.preference.PreferenceManager's.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Only the static lookup exists here; the library class also builds and manages preference
 * screens.
 */
public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
