package in.delight.sonicvision.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import in.delight.sonicvision.R;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;

/*
 * Class Name:  AudibilityEventsPlayFragment.java
 * Description: This is the fragment through which the user can listen to the currently
 *              configured sound of each event listed in the Audibility Events section.
 *              
 *              For each of the 18 events there is a play preference with a click listener
 *              which plays back the respective sound.
 */
public class AudibilityEventsPlayFragment extends PreferenceFragmentCompat {
	
	// declare an instance of Context class
	private Context mContext;
	
	// declare the instances of all the preferences to be used
	private Preference clickPlayPref;
	private Preference touchDownPlayPref;
	private Preference touchUpPlayPref;
	private Preference focusInteractivePlayPref;
	private Preference focusNoninteractivePlayPref;
	private Preference gestureStartPlayPref;
	private Preference gestureEndPlayPref;
	private Preference scrollPlayPref;
	private Preference windowStatePlayPref;
	private Preference selectPlayPref;
	private Preference longPressedPlayPref;
	private Preference textChangedPlayPref;
	private Preference textSelectionChangedPlayPref;
	private Preference chargerConnectedPlayPref;
	private Preference chargerDisconnectedPlayPref;
	private Preference screenOnPlayPref;
	private Preference screenOffPlayPref;
	private Preference deviceUnlockPlayPref;

	// declare the instance of PreferenceEngine class
	private PreferenceEngine preferenceEngine;
	
	// declare the instance of SoundEngine class
	private SoundEngine soundEngine;
	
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
		setPreferencesFromResource(R.xml.pref_audibility_events_play, rootKey);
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
		
		// initializes the classes
		initialiseClasses();
		
		// initializes the preferences
		initialisePreferences();
	}
	
	/**
	 * Method for initializing the classes
	 * 
	 * @return void
	 */
	private void initialiseClasses() {
		// initialize the PreferenceEngine class
		preferenceEngine = PreferenceEngine.getInstance(mContext); 
		
		// initialize the SoundEngine class
		soundEngine = SoundEngine.getInstance(mContext);
	}
	
	/**
	 * Method for initializing the preferences
	 * 
	 * @return void
	 */
	private void initialisePreferences() {
		// initialize all the play preferences 
		clickPlayPref = findPreference(getString(R.string.key_click_play));
		touchDownPlayPref = findPreference(getString(R.string.key_touch_down_play));
		touchUpPlayPref = findPreference(getString(R.string.key_touch_up_play));
		focusInteractivePlayPref = findPreference(getString(R.string.key_focus_interactive_play));
		focusNoninteractivePlayPref = findPreference(getString(R.string.key_focus_noninteractive_play));
		gestureStartPlayPref = findPreference(getString(R.string.key_gesture_start_play));
		gestureEndPlayPref = findPreference(getString(R.string.key_gesture_end_play));
		scrollPlayPref = findPreference(getString(R.string.key_scroll_play));
		windowStatePlayPref = findPreference(getString(R.string.key_window_state_changed_play));
		selectPlayPref = findPreference(getString(R.string.key_select_play));
		longPressedPlayPref = findPreference(getString(R.string.key_long_pressed_play));
		textChangedPlayPref = findPreference(getString(R.string.key_text_changed_play));
		textSelectionChangedPlayPref = findPreference(getString(R.string.key_text_selection_changed_play));
		chargerConnectedPlayPref = findPreference(getString(R.string.key_charger_connected_play));
		chargerDisconnectedPlayPref = findPreference(getString(R.string.key_charger_disconnected_play));
		screenOnPlayPref = findPreference(getString(R.string.key_screen_on_play));
		screenOffPlayPref = findPreference(getString(R.string.key_screen_off_play));
		deviceUnlockPlayPref = findPreference(getString(R.string.key_device_unlock_play));
		
		// set the on preference click events for all the preferences
		setPlayPreferenceClickListener(clickPlayPref, soundEngine.clickSound);
		setPlayPreferenceClickListener(touchDownPlayPref, soundEngine.touchDownSound);
		setPlayPreferenceClickListener(touchUpPlayPref, soundEngine.touchUpSound);
		setPlayPreferenceClickListener(focusInteractivePlayPref, soundEngine.focusInteractiveSound);
		setPlayPreferenceClickListener(focusNoninteractivePlayPref, soundEngine.focusNoninteractiveSound);
		setPlayPreferenceClickListener(gestureStartPlayPref, soundEngine.gestureStartSound);
		setPlayPreferenceClickListener(gestureEndPlayPref, soundEngine.gestureEndSound);
		setPlayPreferenceClickListener(scrollPlayPref, soundEngine.scrollSound);
		setPlayPreferenceClickListener(windowStatePlayPref, soundEngine.windowStateChangedSound);
		setPlayPreferenceClickListener(selectPlayPref, soundEngine.selectSound);
		setPlayPreferenceClickListener(longPressedPlayPref, soundEngine.longPressedSound);
		setPlayPreferenceClickListener(textChangedPlayPref, soundEngine.textChangedSound);
		setPlayPreferenceClickListener(textSelectionChangedPlayPref, soundEngine.textSelectionChangedSound);
		setPlayPreferenceClickListener(chargerConnectedPlayPref, soundEngine.chargerConnectedSound);
		setPlayPreferenceClickListener(chargerDisconnectedPlayPref, soundEngine.chargerDisconnectedSound);
		setPlayPreferenceClickListener(screenOnPlayPref, soundEngine.screenOnSound);
		setPlayPreferenceClickListener(screenOffPlayPref, soundEngine.screenOffSound);
		setPlayPreferenceClickListener(deviceUnlockPlayPref, soundEngine.deviceUnlockSound);
	}
	
	/**
	 * Whenever the particular play preference is clicked by the user, the respective
	 * sound is played back.
	 * 
	 * @param Preference preference
	 * @param int sound
	 * @return Preference preference
	 */
	private Preference setPlayPreferenceClickListener(Preference preference, final int sound) {
		// whenever the play preference is clicked
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			/**
			 * When we got the click notification from the user, the sound belonging to the
			 * clicked preference is played. For example, if the user clicks the 'Click'
			 * preference then playSound() is called with the click sound.
			 * 
			 * @param Preference preference
			 * @return boolean
			 */
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if(preference.equals(clickPlayPref)) {
					
					// if the user has clicked the click play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.clickSound);
					
				} else if(preference.equals(touchDownPlayPref)) {
					
					// if the user has clicked the touch down play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.touchDownSound);
					
				} else if(preference.equals(touchUpPlayPref)) {
					
					// if the user has clicked the touch up play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.touchUpSound);
					
				} else if(preference.equals(focusInteractivePlayPref)) {
					
					// if the user has clicked the interactive focus play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.focusInteractiveSound);
					
				} else if(preference.equals(focusNoninteractivePlayPref)) {
					
					// if the user has clicked the noninteractive focus play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.focusNoninteractiveSound);
					
				} else if(preference.equals(gestureStartPlayPref)) {
					
					// if the user has clicked the gesture start play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.gestureStartSound);
					
				} else if(preference.equals(gestureEndPlayPref)) {
					
					// if the user has clicked the gesture end play preference, then we will play back the sound
					soundEngine.playSound(soundEngine.gestureEndSound);
					
				} else if(preference.equals(scrollPlayPref)) {
					
					// if the user has clicked the scroll preference, then we will play back the sound
					soundEngine.playSound(soundEngine.scrollSound);
					
				} else if(preference.equals(windowStatePlayPref)) {
					
					// if the user has clicked the window state changed preference, then we will play back the sound
					soundEngine.playSound(soundEngine.windowStateChangedSound);
					
				} else if(preference.equals(selectPlayPref)) {
					
					// if the user has clicked the select preference, then we will play back the sound
					soundEngine.playSound(soundEngine.selectSound);
					
				} else if(preference.equals(longPressedPlayPref)) {
					
					// if the user has clicked the long press preference, then we will play back the sound
					soundEngine.playSound(soundEngine.longPressedSound);
					
				} else if(preference.equals(textChangedPlayPref)) {
					
					// if the user has clicked the text changed preference, then we will play back the sound
					soundEngine.playSound(soundEngine.textChangedSound);
					
				} else if(preference.equals(textSelectionChangedPlayPref)) {
					
					// if the user has clicked the text selection changed preference, then we will play back the sound
					soundEngine.playSound(soundEngine.textSelectionChangedSound);
					
				} else if(preference.equals(chargerConnectedPlayPref)) {
					
					// if the user has clicked the charger connected preference, then we will play back the sound
					soundEngine.playSound(soundEngine.chargerConnectedSound);
					
				} else if(preference.equals(chargerDisconnectedPlayPref)) {
					
					// if the user has clicked the charger disconnected preference, then we will play back the sound
					soundEngine.playSound(soundEngine.chargerDisconnectedSound);
					
				} else if(preference.equals(screenOnPlayPref)) {
					
					// if the user has clicked the screen on preference, then we will play back the sound
					soundEngine.playSound(soundEngine.screenOnSound);
					
				} else if(preference.equals(screenOffPlayPref)) {
					
					// if the user has clicked the screen off preference, then we will play back the sound
					soundEngine.playSound(soundEngine.screenOffSound);
					
				} else if(preference.equals(deviceUnlockPlayPref)) {
					
					// if the user has clicked the device unlock preference, then we will play back the sound
					soundEngine.playSound(soundEngine.deviceUnlockSound);
					
				}
				
				// return true in the end to represent that the event is handled 
				return true;
			}
			
		});
		
		// return the preference in the end
		return preference;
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
		transaction.addToBackStack(null);
		
		// commit the changes and end our transaction
		transaction.commit();
	}
	
}
