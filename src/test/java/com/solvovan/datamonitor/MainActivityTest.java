/*
 * Drives MainActivity under Robolectric and checks what its first launch does: the preferences it
 * writes, the service it asks to start, and the cycle table and totals. It also checks the
 * settings menu and the reset dialog. Each test records rows through DBHelper first. Then launch
 * builds the activity, and redraw sleeps so the activity's off-main-thread refresh can post its
 * work before the main looper is idled to run it. tearDown takes down the controller that launch
 * sets, and each test here calls launch.
 */
package com.solvovan.datamonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvovan.datamonitor.database.DBHelper;
import com.solvovan.datamonitor.service.ShowSpeedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private DBHelper dbHelper;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void launch() throws InterruptedException {
		// setup() takes the activity through create, start and resume, so it is on screen before
		// any assertion.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// 200 ms lets the first refresh reach the table before the tests read it.
		redraw(200);
	}

	/** Lets the refresh thread post its redraw, then runs it on the main looper. */
	private void redraw(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TableLayout table() {
		return (TableLayout) activity.findViewById(R.id.tableLayout);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String day(Date date) {
		return DateFormat.format("yyyy-MM-dd", date).toString();
	}

	@Test
	public void launchWritesDefaultsStartsServiceAndShowsThisCycle() throws Exception {
		Date today = new Date();
		Calendar old = Calendar.getInstance();
		// Forty days back lies before the start of any cycle with cycle day 1, so this record must
		// stay out of the table.
		old.add(Calendar.DATE, -40);
		// 1572864 bytes is 1.5 × 1048576 and shows as "1.50 MB"; 500 bytes stays under 1024 and
		// shows in bytes.
		dbHelper.record(today, 500, 1572864);
		dbHelper.record(old.getTime(), 7, 7);

		launch();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("switch", false));
		assertTrue(prefs.getBoolean("updown", false));
		assertTrue(prefs.getBoolean("show", false));
		assertEquals("1", prefs.getString("cycle", null));
		assertEquals("0", prefs.getString("limit", null));
		assertFalse(prefs.getBoolean("force", true));
		assertEquals(ShowSpeedService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// With cycle day 1 the cycle runs from the 1st of this month to today.
		assertEquals(day(first.getTime()) + " - " + day(today), text(R.id.textViewCycle));
		assertEquals(1, table().getChildCount());
		TableRow row = (TableRow) table().getChildAt(0);
		assertEquals(day(today), ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("500  B", ((TextView) row.getChildAt(1)).getText().toString());
		// Column order is date, mobile, wifi, total; the total of 1573364 bytes still rounds to
		// "1.50 MB".
		assertEquals("1.50 MB", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals("1.50 MB", ((TextView) row.getChildAt(3)).getText().toString());
		assertEquals("500  B", text(R.id.textViewMobileCycle));
		assertEquals("1.50 MB", text(R.id.textViewWifiCycle));
		assertEquals("1.50 MB", text(R.id.textViewTotalCycle));

		// A day recorded after launch shows on the next redraw, five seconds on.
		dbHelper.record(today, 1024 * 1024 * 1024, 0);
		// 5200 ms covers one five-second refresh with room to spare; mobile becomes 1073742324
		// bytes, which formats as "1.00 GB".
		redraw(5200);
		assertEquals("1.00 GB", text(R.id.textViewMobileCycle));
		assertEquals("1.00 GB", ((TextView) ((TableRow) table().getChildAt(0)).getChildAt(1)).getText().toString());
	}

	@Test
	public void settingsMenuOpensSettings() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetLogsDeletesOnlyOnOk() throws Exception {
		dbHelper.record(new Date(), 2048, 0);
		launch();

		shadowOf(activity).clickMenuItem(R.id.action_resets);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to reset the logs?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets anything the button queued on the main thread run before the table is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, table().getChildCount());
		// Cancel leaves the 2048 bytes in place, so cycle usage with cycle day 1 is unchanged.
		assertEquals(2048, dbHelper.getMobileCycleUsage(1));

		shadowOf(activity).clickMenuItem(R.id.action_resets);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK removes the logs: the table empties and the cycle total reads "0  B".
		assertEquals(0, table().getChildCount());
		assertEquals("0  B", text(R.id.textViewTotalCycle));
		assertEquals(0, dbHelper.getMobileCycleUsage(1));
	}
}
