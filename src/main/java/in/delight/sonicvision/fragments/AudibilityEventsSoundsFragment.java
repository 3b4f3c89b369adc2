package in.delight.sonicvision.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;
import in.delight.sonicvision.common.CommonFunctions;
import in.delight.sonicvision.common.CommonVariables;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.listeners.PreferenceChangeListener;
import in.delight.sonicvision.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/*
 * Class Name:  AudibilityEventsSoundsFragment.java
 * Description: This is the fragment through which the user can select the sound for each
 *              of the 18 audibility events. For every event there is a list preference from
 *              which the user can pick one of the listed sounds or browse a custom sound
 *              from the device storage. The custom sound is copied into the sounds folder
 *              and the summary of the preference is kept in sync with the chosen value.
 */
public class AudibilityEventsSoundsFragment extends PreferenceFragmentCompat {
	
	// declare an instance of Context class
	private Context mContext;
	
	// declare the instances of all the preferences to be used
	private Preference clickSoundPref;
	/**
	 * There is one field per audibility event, 18 in all. Each one is looked up in
	 * initialisePreferences and bound to the summary listener.
	 */
	private Preference touchDownSoundPref;
	private Preference touchUpSoundPref;
	private Preference focusInteractiveSoundPref;
	private Preference focusNoninteractiveSoundPref;
	private Preference gestureStartSoundPref;
	private Preference gestureEndSoundPref;
	private Preference scrollSoundPref;
	private Preference windowStateSoundPref;
	private Preference selectSoundPref;
	private Preference longPressedSoundPref;
	private Preference textChangedSoundPref;
	private Preference textSelectionChangedSoundPref;
	private Preference chargerConnectedSoundPref;
	private Preference chargerDisconnectedSoundPref;
	private Preference screenOnSoundPref;
	private Preference screenOffSoundPref;
	private Preference deviceUnlockSoundPref;
	
	// declare an instance of SharedPreferences class
	private SharedPreferences preferences;
	
	// declare the instance of PreferenceEngine class
	private PreferenceEngine preferenceEngine;
	
	// declare the instance of SoundEngine class
	private SoundEngine soundEngine;
	
	// declare a key variable to store the last preference key
	private String lastPreferenceKey;
	
	// declare the instance of PreferenceChangeListener
	private PreferenceChangeListener preferenceChangeListener;
	
	// declare the request code for sound selection using the file browser
	private final int SOUND_SELECTION_REQUEST_CODE = 901;
	
	/**
	 * Method for creating the preferences from an XML resource file as declared
	 * 
	 * @param Bundle savedInstanceState
	 * @param String rootKey
	 * @return void
	 */
	@Override
	public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
		// load the preferences from an XML resource
		setPreferencesFromResource(R.xml.pref_audibility_events_sounds, rootKey);
	}
	
	/**
	 * Method called when the fragment is created
	 * 
	 * @param Bundle savedInstanceState
	 * @return void
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// let the superclass perform its own initialisation first
		super.onCreate(savedInstanceState);
		
		// initialize all that we need below by us
		
		// initialize the context
		mContext = getActivity();
		
		// restore the key of the preference whose sound was being browsed when the fragment was recreated
		if (savedInstanceState != null) {
			// The file picker can outlive this fragment. The key is restored so onActivityResult
			// still knows which preference the chosen sound belongs to.
			lastPreferenceKey = savedInstanceState.getString("lastPreferenceKey");
		}
		
		// initializes the classes
		initialiseClasses();
		
		// initializes the summary binder listener
		initialiseSummaryBinderListener();
		
		// initializes the preferences
		initialisePreferences();
	}
	
	/**
	 * Method for initializing the classes
	 * 
	 * @return void
	 */
	private void initialiseClasses() {
		// initialize the shared preferences object
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// initialize the PreferenceEngine class
		preferenceEngine = PreferenceEngine.getInstance(mContext);
		
		// initialize the SoundEngine class
		soundEngine = SoundEngine.getInstance(mContext);
		
		// initialize the PreferenceChangeListener
		preferenceChangeListener = new PreferenceChangeListener(mContext, getClass().getName());
	}
	
	/**
	 * Method for initializing the preferences
	 * 
	 * @return void
	 */
	private void initialisePreferences() {
		// initialize all the sound preferences 
		clickSoundPref = findPreference(getString(R.string.key_click_sound));
		// Each key must exist in pref_audibility_events_sounds. findPreference returns null for a
		// missing key, and the bind call below would then throw.
		touchDownSoundPref = findPreference(getString(R.string.key_touch_down_sound));
		touchUpSoundPref = findPreference(getString(R.string.key_touch_up_sound));
		focusInteractiveSoundPref = findPreference(getString(R.string.key_focus_interactive_sound));
		focusNoninteractiveSoundPref = findPreference(getString(R.string.key_focus_noninteractive_sound));
		gestureStartSoundPref = findPreference(getString(R.string.key_gesture_start_sound));
		gestureEndSoundPref = findPreference(getString(R.string.key_gesture_end_sound));
		scrollSoundPref = findPreference(getString(R.string.key_scroll_sound));
		windowStateSoundPref = findPreference(getString(R.string.key_window_state_changed_sound));
		selectSoundPref = findPreference(getString(R.string.key_select_sound));
		longPressedSoundPref = findPreference(getString(R.string.key_long_pressed_sound));
		textChangedSoundPref = findPreference(getString(R.string.key_text_changed_sound));
		textSelectionChangedSoundPref = findPreference(getString(R.string.key_text_selection_changed_sound));
		chargerConnectedSoundPref = findPreference(getString(R.string.key_charger_connected_sound));
		chargerDisconnectedSoundPref = findPreference(getString(R.string.key_charger_disconnected_sound));
		screenOnSoundPref = findPreference(getString(R.string.key_screen_on_sound));
		screenOffSoundPref = findPreference(getString(R.string.key_screen_off_sound));
		deviceUnlockSoundPref = findPreference(getString(R.string.key_device_unlock_sound));
		
		// bind all the sound preferences to update the summary when they are updated dynamically
		bindPreferenceSummaryToValue(clickSoundPref);
		// Each bind call runs the summary listener immediately, so onCreate must build that
		// listener before calling initialisePreferences. This first call happens while the
		// fragment is not yet resumed. A stored browse-own-sound value therefore only sets the
		// summary and does not open the file picker.
		bindPreferenceSummaryToValue(touchDownSoundPref);
		bindPreferenceSummaryToValue(touchUpSoundPref);
		bindPreferenceSummaryToValue(focusInteractiveSoundPref);
		bindPreferenceSummaryToValue(focusNoninteractiveSoundPref);
		bindPreferenceSummaryToValue(gestureStartSoundPref);
		bindPreferenceSummaryToValue(gestureEndSoundPref);
		bindPreferenceSummaryToValue(scrollSoundPref);
		bindPreferenceSummaryToValue(windowStateSoundPref);
		bindPreferenceSummaryToValue(selectSoundPref);
		bindPreferenceSummaryToValue(longPressedSoundPref);
		bindPreferenceSummaryToValue(textChangedSoundPref);
		bindPreferenceSummaryToValue(textSelectionChangedSoundPref);
		bindPreferenceSummaryToValue(chargerConnectedSoundPref);
		bindPreferenceSummaryToValue(chargerDisconnectedSoundPref);
		bindPreferenceSummaryToValue(screenOnSoundPref);
		bindPreferenceSummaryToValue(screenOffSoundPref);
		bindPreferenceSummaryToValue(deviceUnlockSoundPref);
	}
	
	/**
	 * Method called before the fragment may be recreated
	 * 
	 * @param Bundle outState
	 * @return void
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the key set just before the picker was launched. onCreate reads it back under the
		// same bundle name.
		super.onSaveInstanceState(outState);
		
		// keep the key of the preference whose sound is being browsed
		outState.putString("lastPreferenceKey", lastPreferenceKey);
	}
	
	/**
	 * Method called when we resume the current fragment
	 * 
	 * @return void
	 */
	@Override
	public void onResume() {
		// allow the superclass to perform its operation first
		super.onResume();
		
		// register the preference change listener whenever the preference changes
		preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	/**
	 * Method called when we pause (e.g. close) the current fragment
	 * 
	 * @return void
	 */
	@Override
	public void onPause() {
		// allow the superclass to perform its operation first
		super.onPause();
		
		// unregister the preference change listener on this event
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
	}
	
	/**
	 * Method called when an activity is performed for the 'Browse Own Sound' preference.
	 * 
	 * @param int requestCode
	 * @param int resultCode
	 * @param Intent intent
	 * @return void
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// perform the default activity result operation
		super.onActivityResult(requestCode, resultCode, intent);
		// The result is handled only for this fragment's request code. A cancelled picker or a
		// missing intent falls to the branch below.
		if (requestCode == SOUND_SELECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK && intent != null) {
			// if the user has selected the sound
			Timber.i("Processing custom sound");
			
			// we will get the unique URI of the selected media file
			processCustomSound(intent);
		} else if (requestCode == SOUND_SELECTION_REQUEST_CODE && (resultCode != Activity.RESULT_OK || intent == null)) {
			// if no sound was picked (e.g. the selection was cancelled)
			
			// update the summary for that particular preference mapped with the key
			findPreference(lastPreferenceKey).setSummary(getString(R.string.no_sound));
			
		}
	}
	
	/**
	 * This method will handle the custom sound selection from the user
	 * 
	 * @param Intent intent
	 * @return void
	 */
	private void processCustomSound(Intent intent) {
		// Any failure from here on, including a rejected path, ends in the catch block. The stored
		// value changes only if the copy succeeded first.
		try {
			// get the URI of the selected sound
			Uri uri = intent.getData();
			
			// initialize the sounds directory
			File soundsDirectory = new File(CommonVariables.soundsFolder);
			
			// build the target file inside the sounds directory using the selected sound's file name
			File soundFile = new File(soundsDirectory + "/" + FileUtil.getFileName(mContext, uri));
			
			// make sure the target file stays inside the sounds directory
			if (!isInsideDirectory(soundsDirectory, soundFile)) {
				// Nothing has been copied or stored at this point. The catch block below shows
				// this message as a toast and resets the summary to the no-sound text.
				throw new SecurityException("Sound file name resolves outside the sounds folder");
			}
			
			// open the input stream of the selected sound
			InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
			
			// copy the input stream into the target file
			FileUtils.copyInputStreamToFile(inputStream, soundFile);
			
			// get the instance of editor object
			SharedPreferences.Editor editor = preferences.edit();
			
			// now edit or put the particular preference
			editor.putString(lastPreferenceKey, "browse://" + soundFile.getAbsolutePath());
			// commit is synchronous, so the new value is already stored when the listener is
			// called by hand below and reads it back.
			editor.commit();
			
			// get the instance of the preference
			Preference preference = findPreference(lastPreferenceKey);
			
			Timber.i("Updating the summary");
			
			// update the summary of that particular preference mapped with the key
			preference.setSummary(getString(R.string.custom_sound) + soundFile.getAbsolutePath());
			
			// call the onSharedPreferenceChanged method of the preference change listener manually
			preferenceChangeListener.onSharedPreferenceChanged(preferences, lastPreferenceKey);
			
			// reset the preference key to empty value now
			lastPreferenceKey = "";
		} catch (Exception e) {
			// getMessage and getCause may be null. The format string then shows them as "null".
			Timber.e("Error: %s, with cause: %s", e.getMessage(), e.getCause());
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
			// lastPreferenceKey is cleared only as the last step of a successful run, so here it
			// still holds the key of the preference being browsed.
			findPreference(lastPreferenceKey).setSummary(getString(R.string.no_sound));
		}
	}
	
	/**
	 * Checks whether the given file lies inside the given directory
	 * 
	 * @param File directory
	 * @param File file
	 * @return boolean
	 */
	private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException {
		// getCanonicalPath can throw IOException. processCustomSound catches it as a failed
		// selection.
		String directoryPath = directory.getCanonicalPath();
		// The trailing separator stops a sibling folder that shares the prefix from passing.
		// Without it, /a/sounds2/x.mp3 would start with /a/sounds and be accepted.
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		// The canonical path resolves "..", "." and symbolic links before comparing. For example,
		// with the folder at /a/sounds, a picked name of "../x.mp3" resolves to /a/x.mp3, fails
		// this prefix test and is rejected.
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	/**
	 * Method for replacing the fragment based on user selection
	 * 
	 * @param Fragment fragment
	 * @return void
	 */
	private void processFragment(Fragment fragment) {
		// obtain the fragment transaction object (manager)
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// set the transition
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		// add / replace the fragment in the view container as desired
		transaction.replace(R.id.fragment, fragment);
		
		// commit the changes and end our transaction
		transaction.commit();
	}
	
	/**
	 * Method that handles the binding of preference with summary
	 * 
	 * @return void
	 */
	private void initialiseSummaryBinderListener() {
		// initialize the binder that will listen for the preference value changed event to update the summary
		bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

			/**
			 * After the preference value changes then we will update the summary for that particular preference
			 * 
			 * @param Preference preference
			 * @param Object value
			 * @return boolean
			 */
			@Override
			public boolean onPreferenceChange(final Preference preference, Object value) {
				// convert the 'value' to string
				String stringValue = value.toString();

				// Only list preferences can hold a stored custom sound path or the
				// browse-own-sound entry. Any other preference just shows its raw value.
				if (preference instanceof ListPreference) {
					// if the preference is a list preference (e.g. Browse Own Sound)

					// convert the preference to list preference
					final ListPreference listPreference = (ListPreference) preference;

					// find the index of the user selected entry value
					int index = listPreference.findIndexOfValue(stringValue);
					
					// set the summary according to the currently set preference value
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
					
					// if the stored value for this particular list preference contains 'browse://'
					if (stringValue.contains("browse://")) {
						
						// get the string for the custom_sound string resource
						String customSound = getString(R.string.custom_sound);
						
						// replace the leading 'browse://' with the custom sound label
						String finalResult = stringValue.replace("browse://", customSound);
						
						// set & update the summary of the particular preference here
						listPreference.setSummary(finalResult);
						
						// This logs the list entry label, not the custom path. When the stored
						// value matches no entry, the index is -1 and the label is logged as null.
						Timber.i("updated the key: %s with value: %s", listPreference.getKey(), (index >= 0 ? listPreference.getEntries()[index] : null));
					} else if (listPreference.getKey().contains("_sound") && stringValue.equals(getString(R.string.browse_own_sound)) && isResumed()) {
						// if the user wants to browse his own sound for the selection, then open the file chooser
						
						Timber.i("Starting the custom sound browser");
						
						// ask for the storage permissions from the user
						Dexter.withActivity(getActivity())
								.withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.withListener(new MultiplePermissionsListener() {
									
									// Runs after the permission check, on the calling thread
									// because onSameThread is used.
									@Override
									public void onPermissionsChecked(MultiplePermissionsReport report) {
										// Both read and write access must be granted. Denying
										// either one shows the rationale alert and does not open
										// the picker.
										if(report.areAllPermissionsGranted()) {
											// if the user has given permission to read & write files
											
											Timber.i("Permission is granted, starting the intent to choose the sound");
											
											// launch the activity to read the sound files
											
											// initialize the intent
											Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
											
											// set it to choose all the files
											intent.setType("*/*");
											
											// remember the key and get back with the response from the calling activity
											lastPreferenceKey = listPreference.getKey();
											// The key is set before launching the picker, because
											// the result arrives later in onActivityResult,
											// possibly after the fragment was recreated.
											startActivityForResult(intent, SOUND_SELECTION_REQUEST_CODE);
										} else {
											// if the user has denied the permission to read or write files
											
											Timber.i("Unable to browse the sound: %s", getString(R.string.message_storage_permission_required));
											
											// show a permission rationale alert showing the message
											CommonFunctions.showPermissionRationaleAlert(getActivity(), getString(R.string.message_storage_permission_required));
										}
									}
									
									// Called when the user has denied the permissions before. Here
									// the request simply proceeds, with no extra explanation
									// shown.
									@Override
									public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
										// Dexter waits until the token is either continued or
										// cancelled. Continuing lets the system permission dialog
										// appear again instead of leaving the request pending.
										token.continuePermissionRequest();
									}
									
								}).onSameThread().check();
					}
									
				} else {
					// if the preference is not a list preference, then
					
					// just set & update the summary of the particular preference here
					preference.setSummary(stringValue);
				}

				// return true in the end to represent that the event is handled 
				return true;
			}
		};
	}
	
	/**
	 * Listener that updates the summary of a preference whenever the user
	 * changes its value. For list preferences the summary shows the selected entry
	 * or the custom sound path.
	 */
	private Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener;
	
	/**
	 * Attaches the summary listener to the given preference and applies the stored value once.
	 * 
	 * @param Preference preference
	 * @return void
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// attach the summary listener to the preference
		preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);

		// get the key of the preference to read its stored string value
		String key = preference.getKey();
		
		// set the current summary for preference
		bindPreferenceSummaryToValueListener.onPreferenceChange(preference, 
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(key, ""));
	}
	
}
