/*
 * Settings screen that shows the stored "cycle" and "limit" values in the preference titles, and
 * keeps "force" disabled and false while the limit is "0". onCreate registers the activity as a
 * listener on the default shared preferences and builds the screen once through refresh. Each
 * change to "limit" is normalized, committed and followed by another refresh.
 */
package com.solvovan.datamonitor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.solvovan.datamonitor.view.NumberEditTextPreference;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		refresh();
	}

	private void refresh() {

		// Clearing the screen first lets refresh be called again without adding the XML
		// preferences on top of those already shown.
		setPreferenceScreen(null);
		this.addPreferencesFromResource(R.xml.prefs);

		ListPreference cycle = (ListPreference) findPreference("cycle");
		cycle.setTitle("Cycle start date: " + prefs.getString("cycle", "0"));

		NumberEditTextPreference limit = (NumberEditTextPreference) findPreference("limit");
		limit.setTitle("Limit Data Usage: " + prefs.getString("limit", "0") + " MB");

		CheckBoxPreference force = (CheckBoxPreference) findPreference("force");
		// The test compares the exact string "0", so a zero limit also turns "force" off in
		// storage, not only in the checkbox.
		if (prefs.getString("limit", "0").equals("0")) {
			force.setEnabled(false);
			editor.putBoolean("force", false);
			editor.commit();
		} else
			force.setEnabled(true);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("cycle")) {
			ListPreference cycle = (ListPreference) findPreference("cycle");
			cycle.setTitle("Cycle start date: " + sharedPreferences.getString("cycle", "0"));
		} else if (key.equals("limit")) {
			NumberEditTextPreference limit = (NumberEditTextPreference) findPreference("limit");
			limit.setTitle("Limit Data Usage: " + sharedPreferences.getString("limit", "0") + " MB");

			// Store the limit in normalized number form
			editor.putString("limit", String.valueOf(Long.parseLong((sharedPreferences.getString("limit", "0")))));
			// After normalizing, an entry of "007" is kept as "7" and "000" as "0", so the "0"
			// checks here and in refresh match it.
			editor.commit();

			// If limit was reset to 0, need to reset force to false
			if (prefs.getString("limit", "0").equals("0")) {
				editor.putBoolean("force", false);
				editor.commit();
			}
			// Rebuild the screen so the 'force' checkbox follows the new limit
			refresh();
		}
	}

}
