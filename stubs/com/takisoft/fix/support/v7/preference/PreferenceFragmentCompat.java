/*
 * Stand-in for com.takisoft.fix:preference-v7's PreferenceFragmentCompat (not served by any registry here):
 * a support Fragment that inflates an XML screen into the stand-in preferences, finds them by key,
 * and shows a list of their titles and summaries in which a tap acts on the preference.
 */
package com.takisoft.fix.support.v7.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<Preference> mPreferences = new ArrayList<>();

    public abstract void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferencesFix(savedInstanceState, null);
    }

    /**
     * The key argument is ignored here, and every recognised tag in the file lands in one flat
     * list. The support library would inflate only the screen under that key.
     */
    public void setPreferencesFromResource(int preferencesResId, @Nullable String key) {
        mPreferences.clear();
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                Preference preference = createPreference(parser.getName(), getActivity());
                if (preference == null) {
                    continue;
                }
                // A missing key attribute becomes the string "null" here, where the support
                // library leaves the key null.
                preference.setKey(String.valueOf(getText(parser, "key")));
                preference.setTitle(getText(parser, "title"));
                preference.setSummary(getText(parser, "summary"));
                if (preference instanceof ListPreference) {
                    ((ListPreference) preference).setEntries(getTextArray(parser, "entries"));
                    ((ListPreference) preference).setEntryValues(getTextArray(parser, "entryValues"));
                } else if (preference instanceof SwitchPreferenceCompat) {
                    preference.setDefaultValue(parser.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false));
                }
                mPreferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate the preferences", e);
        } finally {
            parser.close();
        }
    }

    private static Preference createPreference(String tag, Context context) {
        switch (tag) {
            case "Preference":
                return new Preference(context);
            case "ListPreference":
                return new ListPreference(context);
            case "SwitchPreferenceCompat":
                return new SwitchPreferenceCompat(context);
            default:
                // Tags other than these three are skipped, so categories and other preference
                // classes never appear. The support library inflates any Preference subclass.
                return null;
        }
    }

    private CharSequence getText(XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return resId != 0 ? getResources().getText(resId) : parser.getAttributeValue(ANDROID_NS, attribute);
    }

    private CharSequence[] getTextArray(XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return resId != 0 ? getResources().getTextArray(resId) : null;
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final Preference preference : mPreferences) {
            TextView row = new TextView(getActivity());
            row.setPadding(32, 24, 32, 24);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preference.performClick();
                }
            });
            preference.bindView(row);
            list.addView(row);
        }
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(list);
        return scrollView;
    }
}
