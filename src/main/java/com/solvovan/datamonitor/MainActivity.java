package com.solvovan.datamonitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvovan.datamonitor.database.DBHelper;
import com.solvovan.datamonitor.service.ShowSpeedService;

/**
 * Shows per-day mobile and Wi-Fi usage for the current cycle, with cycle totals, redrawn every
 * five seconds while the refresh loop runs.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	// UI variables
	private TableLayout tableLayout;
	private TextView textViewMobileCycle;
	private TextView textViewWifiCycle;
	private TextView textViewTotalCycle;
	private TextView textViewCycle;

	// Threading variables
	private Thread thread;
	// Thread control for focus
	private boolean isFocused;

	// Logging variables
	private DBHelper dbHelper;

	// Settings variables
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Initialize when the activity starts.
	 * 
	 * Creates thread and connects UI components to their variables.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults are written only for missing keys, so saved choices survive each launch;
		// "cycle" and "limit" are stored as strings and parsed where they are used.
		editor = prefs.edit();

		// If preference haven't been set, put default values in
		if (!prefs.contains("switch"))
			editor.putBoolean("switch", true);
		if (!prefs.contains("updown"))
			editor.putBoolean("updown", true);
		if (!prefs.contains("show"))
			editor.putBoolean("show", true);
		if (!prefs.contains("cycle"))
			editor.putString("cycle", "1");
		if (!prefs.contains("limit"))
			editor.putString("limit", "0");
		if (!prefs.contains("force"))
			editor.putBoolean("force", false);
		// commit writes synchronously, so "cycle" exists before refreshTable parses it.
		editor.commit();

		// Start background service
		if (!isMyServiceRunning(ShowSpeedService.class)) {
			// Started only when no running service has this class name, so a relaunch does not
			// send the service another start request.
			startService(new Intent(getApplicationContext(), ShowSpeedService.class));
		}

		// Prepare database
		dbHelper = new DBHelper(this);

		// Reference layout components
		tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		// Stretch and shrink together make the four weighted columns fill the width without
		// overflowing it.
		tableLayout.setStretchAllColumns(true);
		tableLayout.setShrinkAllColumns(true);
		textViewMobileCycle = (TextView) findViewById(R.id.textViewMobileCycle);
		textViewWifiCycle = (TextView) findViewById(R.id.textViewWifiCycle);
		textViewTotalCycle = (TextView) findViewById(R.id.textViewTotalCycle);
		textViewCycle = (TextView) findViewById(R.id.textViewCycle);

		// Thread
		thread = new Thread() {
			@Override
			public void run() {
				// The flag is read once per pass, so the loop ends within one sleep after it is
				// cleared.
				while (isFocused) {
					// Views may only be changed on the UI thread, so each refresh is posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshTable();
						}
					});
					try {
						// Every 5 seconds
						sleep(5000);
					} catch (InterruptedException e) {
						// An interrupt does not end the loop; only isFocused does.
						e.printStackTrace();
					}
				}
			}
		};

	}

	/**
	 * Set the menu draw.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Control menu operations.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Start settings page
		if (id == R.id.action_settings) {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		}

		// Delete all records
		else if (id == R.id.action_resets) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Are you sure to reset the logs?");
			adb.setNegativeButton("Cancel", null);
			// Deletes every stored day, not only this cycle, then redraws at once instead of
			// waiting for the next tick.
			adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dbHelper.reset();
					refreshTable();
				}
			});
			adb.show();
		}

		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Override onClick for interface.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * Resume when focus is regained.
	 */
	@Override
	protected void onResume() {
		// Set before start so the loop condition holds on its first check.
		isFocused = true;
		// A Thread can be started only once; this keeps a later onResume from starting it again
		// while it runs.
		if (!thread.isAlive())
			thread.start();
		super.onResume();
	}

	/**
	 * Do nothing when focus is lost.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Stop the refresh thread when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The thread is not interrupted, so it stops after its current sleep.
		isFocused = false; // Terminate thread
		super.onDestroy();
	}

	/**
	 * Function to refresh table and related UI.
	 * 
	 * Getting data from DB, rendering them to UI components.
	 */
	private void refreshTable() {
		// Clear table
		tableLayout.removeAllViews();
		// Read records
		Cursor cursor = dbHelper.getThisCycleRecords(Integer.parseInt(prefs.getString("cycle", "1")));

		// Set cycle range
		textViewCycle.setText(dbHelper.getCycleRange());

		// Load data
		if (cursor != null)
			cursor.moveToFirst();
		long totalM = 0;
		long totalW = 0;

		// Iterate Cursor
		while (cursor.isAfterLast() == false) {
			// Column 0 is the date, 1 mobile bytes, 2 Wi-Fi bytes, as created in DBHelper.
			long m = cursor.getLong(1);
			long w = cursor.getLong(2);
			long t = m + w;
			totalM += m;
			totalW += w;

			TableRow row = new TableRow(this);
			row.addView(getTextView(cursor.getString(0), Gravity.LEFT));
			row.addView(getTextView(getUsage(m), Gravity.RIGHT));
			row.addView(getTextView(getUsage(w), Gravity.RIGHT));
			row.addView(getTextView(getUsage(t), Gravity.RIGHT));
			// Index 0 puts each row above the earlier ones, so rows show in reverse cursor order.
			tableLayout.addView(row, 0);

			cursor.moveToNext();
		}
		cursor.close();
		// sum
		textViewMobileCycle.setText(getUsage(totalM));
		textViewWifiCycle.setText(getUsage(totalW));
		textViewTotalCycle.setText(getUsage(totalM + totalW));

	}

	/**
	 * Helper function for getting TextView in finished format.
	 */
	private TextView getTextView(String text, int gravity) {
		// Width 0 with weight 0.25 splits each row into four equal columns.
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 0.25f;
		TextView textView = new TextView(this);
		textView.setGravity(gravity);
		textView.setText(text);
		if (gravity == Gravity.LEFT)
			textView.setBackgroundColor(getResources().getColor(R.color.bottom_blue));
		textView.setLayoutParams(params);
		return textView;
	}

	/**
	 * Helper function for formatting usage.
	 */
	private String getUsage(long bytes) {
		String usage = "";
		// Binary units: 1536 bytes gives "1 KB" because integer division truncates, and 1572864
		// gives "1.50 MB". "  B" has two spaces to line up with two-letter units.
		if (bytes < 1024)
			usage += String.format("%d  B", bytes);
		else if (bytes < 1024 * 1024)
			usage += String.format("%d KB", bytes / 1024);
		else if (bytes < 1024 * 1024 * 1024)
			usage += String.format("%.2f MB", bytes / (1024D * 1024D));
		else
			usage += String.format("%.2f GB", bytes / (1024D * 1024D * 1024D));
		return usage;
	}

	/**
	 * Helper function to check whether the service is running.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service, so no cap can hide this one; the match is
		// by fully qualified class name.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
