/*
 * Launcher activity that loads its layout, makes its toolbar the action bar and places a
 * SettingsPreferenceFragment in the fragment container.
 */
package in.delight.sonicvision.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import in.delight.sonicvision.R;
import in.delight.sonicvision.fragments.SettingsPreferenceFragment;

import timber.log.Timber;

/**
 * The launcher activity: shows the settings
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.i("Creating SettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On re-creation the fragment manager restores the fragment it already holds, so adding it
        // only on a fresh start keeps a single copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new SettingsPreferenceFragment())
                    .commit();
        }
    }
}
