/*
 * Stand-in for the support library's preference-v7 ListPreference (not served by any registry here):
 * a tap offers the entries; a chosen value is stored in the default SharedPreferences once the change listener agrees.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListPreference extends Preference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    public ListPreference(Context context) {
        super(context);
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].toString().equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getValue() {
        return getSharedPreferences().getString(getKey(), null);
    }

    /**
     * The value is committed without calling notifyChanged, so the shown row is not refreshed. The
     * support library's ListPreference does refresh it when the value changes.
     */
    public void setValue(String value) {
        getSharedPreferences().edit().putString(getKey(), value).commit();
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(mEntries, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String value = mEntryValues[which].toString();
                        if (callChangeListener(value)) {
                            setValue(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
