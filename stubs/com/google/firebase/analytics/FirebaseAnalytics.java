/*
 * Stand-in for Firebase Analytics (not served by any registry here): it collects and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics ourInstance;

    public static FirebaseAnalytics getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FirebaseAnalytics();
        }
        return ourInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }
}
