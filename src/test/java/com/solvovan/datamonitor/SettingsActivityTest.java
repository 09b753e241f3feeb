/*
 * Checks SettingsActivity's titles and how the "limit" entry governs the "force" switch.
 * Preferences are committed before the activity is built, so its titles read them. enterLimit then
 * edits the limit through the list as a user would. It idles the main looper so change handlers
 * run before the asserts.
 */
package com.solvovan.datamonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.solvovan.datamonitor.view.NumberEditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The activity's titles reflect what is put here, so it reads this same store.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Taps the "limit" row, types the text into its dialog and presses OK, as a user does. */
	private void enterLimit(SettingsActivity activity, String text) {
		ListView list = activity.getListView();
		// populateItems makes the ListView create its row views, so getChildAt returns one to
		// click.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			if ("limit".equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				// Clicking the row opens the preference's dialog; getDialog below depends on it
				// being shown.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				break;
			}
		}
		NumberEditTextPreference limit = (NumberEditTextPreference) activity.findPreference("limit");
		limit.getEditText().setText(text);
		((AlertDialog) limit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void titlesShowStoredValuesAndLimitRulesForce() {
		prefs.edit().putString("cycle", "15").putString("limit", "20").putBoolean("force", true).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertEquals("Cycle start date: 15", activity.findPreference("cycle").getTitle().toString());
		assertEquals("Limit Data Usage: 20 MB", activity.findPreference("limit").getTitle().toString());
		assertTrue(activity.findPreference("force").isEnabled());

		// The stored value drops the leading zero, so "050" is kept as "50" and the title follows.
		enterLimit(activity, "050");
		assertEquals("50", prefs.getString("limit", null));
		assertEquals("Limit Data Usage: 50 MB", activity.findPreference("limit").getTitle().toString());
		// A nonzero limit keeps "force" enabled and still on.
		assertTrue(activity.findPreference("force").isEnabled());
		assertTrue(prefs.getBoolean("force", false));

		// An emptied entry is stored as "0": no limit, so "force" is switched off and greyed out.
		enterLimit(activity, "");
		// The "0" comes from NumberEditTextPreference.setText.
		assertEquals("0", prefs.getString("limit", null));
		assertFalse(prefs.getBoolean("force", true));
		assertFalse(activity.findPreference("force").isEnabled());
	}
}
