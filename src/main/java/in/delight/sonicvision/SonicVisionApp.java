/*
 * Sets up file logging, crash reporting, analytics and update distribution when the process
 * starts, and keeps static references to the application context and the analytics instance so
 * code without its own Context can reach them. Both static getters return null until onCreate has
 * run.
 */
package in.delight.sonicvision;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import in.delight.sonicvision.loggers.FileLoggingTree;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class SonicVisionApp extends Application {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Context appContext;

    @Override
    public void onCreate() {

        // The tree is planted before super.onCreate so every startup message below already goes to
        // the file logger.
        Timber.plant(new FileLoggingTree(this));

        Timber.i("Application is starting...");
        super.onCreate();

        Timber.i("Initialising Fabric and Appcenter SDKs...");
        Fabric.with(this, new Crashlytics());
        AppCenter.start(this, "YOUR_APPCENTER_APP_SECRET",
                Analytics.class, Crashes.class, Distribute.class);

        Timber.i("Getting the instance of FirebaseAnalytics");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Timber.i("Getting the app context");
        // Stored statically so getAppContext can serve callers anywhere in the process.
        appContext = getApplicationContext();

        Timber.i("Setting firebase analytics collection to true");
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Installs MultiDex before the application is created.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, which attaches the base context that installation
        // needs, and precede onCreate so classes in secondary dex files can load during startup.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
}
