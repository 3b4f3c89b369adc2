/*
 * Stand-in for the support library's preference-v7 SwitchPreferenceCompat (not served by any registry here):
 * a tap flips it, and the new state is stored in the default SharedPreferences once the change listener agrees.
 */
package android.support.v7.preference;

import android.content.Context;

public class SwitchPreferenceCompat extends Preference {

    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return getSharedPreferences().getBoolean(getKey(), Boolean.TRUE.equals(mDefaultValue));
    }

    public void setChecked(boolean checked) {
        getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        return summary != null ? summary : (isChecked() ? "On" : "Off");
    }

    @Override
    protected void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }
}
