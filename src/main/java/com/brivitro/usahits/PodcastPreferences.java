/*
 * Shows the podcast settings screen built from the podcast_prefs XML and keeps each list setting's
 * summary equal to the label of its chosen value. onResume sets the DEFAULT_PLAY_MODE summary once
 * and registers this activity for preference changes, after which onSharedPreferenceChanged
 * refreshes whichever list changed. The static getDefaultPlayMode lets other code read the same
 * stored play mode without opening the screen.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity 
							 implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference = null;

	public PodcastPreferences() {
	}

	/**
	 * Returns STREAM unless the default preferences hold a DEFAULT_PLAY_MODE string; the stored
	 * text must be the exact name of a PlayerType constant, since valueOf throws
	 * IllegalArgumentException for any other value.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playType = PlayerType.STREAM;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings != null) {
            playType = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playType;
    }

   	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.podcast_prefs);

	    ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
    		ShareHelper.setDisplayOptions(actionBar, true, false);
    		ShareHelper.setTitle(actionBar, getString(R.string.app_name));
    		actionBar.setHomeButtonEnabled(false);
        }
    
		// Kept in a field because onResume uses it; it is looked up by the same key that
		// getDefaultPlayMode reads.
		playModePreference = (ListPreference)getPreferenceScreen()
			.findPreference("DEFAULT_PLAY_MODE");
	}
    
   	@Override
    protected void onResume() {
        super.onResume();

        // Set summary to be the user-description for the selected value
        playModePreference.setSummary(playModePreference.getEntry().toString());

    	// Set up a listener whenever a key changes
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences != null) {
        	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

	@Override
	public void onSharedPreferenceChanged(	SharedPreferences sharedPreferences,
											String key) {
		// findPreference gives null for a key not on this screen, and null fails the instanceof
		// test, so changes to such keys are ignored.
		Preference pref = findPreference(key);

		// if it is a list preference type, update its summary to reflect its new value.
		if (pref instanceof ListPreference) { 
		    ListPreference listPref = (ListPreference) pref; 
		    pref.setSummary(listPref.getEntry()); 
		} 
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		ActivityLifecycleHelper.onActivityStopped(this);
	}

	// Names the stations use for the members above.
	static PlayerType getPlayerType(Context context) { return getDefaultPlayMode(context); }
}
