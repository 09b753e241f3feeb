/*
 * Boots the app end to end. It builds MainActivity, takes the service Intent the activity asked
 * for and starts that service with it, because Robolectric only records such requests. After five
 * and a half seconds and an idled main looper, it prints the cycle label, each table row and the
 * cycle totals. For each posted notification it prints both text lines, then tears the service and
 * activity down.
 */
package com.solvovan.datamonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvovan.datamonitor.service.ShowSpeedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start, with Robolectric as the Android host: launches MainActivity, starts the service
 * it asks for, lets both run, and prints the main screen and the notification. Run with
 * "mvn -q test -Dtest=RunApp"; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent asked = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as the platform would on a first
		// start.
		ServiceController<ShowSpeedService> service = Robolectric.buildService(ShowSpeedService.class, asked).create().startCommand(0, 1);

		// 5500 ms outlasts the main screen's five-second refresh, so the table shows fresh data.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity activity = main.get();
		System.out.println("Cycle: " + text(activity.findViewById(R.id.textViewCycle)));
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayout);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			System.out.println(text(row.getChildAt(0)) + "  Mobile: " + text(row.getChildAt(1)) + "  Wifi: " + text(row.getChildAt(2)) + "  Total: " + text(row.getChildAt(3)));
		}
		System.out.println("Cycle totals  Mobile: " + text(activity.findViewById(R.id.textViewMobileCycle)) + "  Wifi: "
				+ text(activity.findViewById(R.id.textViewWifiCycle)) + "  Total: " + text(activity.findViewById(R.id.textViewTotalCycle)));

		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
			// A notification carries RemoteViews, so they are inflated against the app to read
			// their text views.
			View view = n.contentView.apply(app, null);
			System.out.println("Notification: " + text(view.findViewById(R.id.textViewSpeed)));
			System.out.println("              " + text(view.findViewById(R.id.textViewUsage)));
		}

		service.destroy();
		main.pause().stop().destroy();
		// The pause gives the background loops time to notice the shutdown before the run ends.
		Thread.sleep(1200);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
