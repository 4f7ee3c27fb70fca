/*
 * Inflates the preference screen from R.xml.preferences, and PreferenceActivity then reads and
 * writes each value, so this class holds no logic of its own.
 */
package com.belsavex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Notification settings, kept in the default shared preferences that the push messages and the
 * recent pounces list read.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
