/*
 * Settings screen that loads one of two preference resources, depending on whether the application
 * reports reference mode. On each resume it applies the full-screen preference and a fixed black
 * background.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Preferences extends PreferenceActivity {
	Integer themeid=2;
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean fullScreen=sharedPreferences.getBoolean("showFullScreen",false);
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication appState = ((MyApplication)getApplicationContext());
        // The resource is chosen once in onCreate, so a change of the reference flag shows only
        // after the activity is recreated.
        if (appState.getIsReference()) {
        	addPreferencesFromResource(R.xml.reference_preferences);
        } else {
        	addPreferencesFromResource(R.xml.preferences);
        }
    }
}
