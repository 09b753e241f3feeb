/*
 * Runs ShowSpeedService under Robolectric with traffic counters, network state, Wi-Fi details and
 * preferences faked. It checks the notification posted under NOTI_ID, the bytes recorded in
 * today's row, the chosen icon and the mobile data switch at a used-up limit. The service ticks on
 * its own thread, so tests change the fake counters and then poll with await until the
 * notification matches. Each tick's speed is the growth since the previous counters. setUp zeroes
 * the counters so the first baseline is zero, and private formatting and icon methods are also
 * called directly by reflection.
 */
package com.solvovan.datamonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Predicate;

import device.ConnectivityService;

@RunWith(RobolectricTestRunner.class)
public class ShowSpeedServiceTest {

	/**
	 * The id the service posts under; getNotification(NOTI_ID) returns null whenever nothing is
	 * posted or it was cancelled.
	 */
	private static final int NOTI_ID = 190936;

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final DBHelper dbHelper = new DBHelper(app);
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private ServiceController<ShowSpeedService> controller;

	@Before
	public void setUp() {
		traffic(0, 0, 0, 0);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) {
			controller.destroy();
			// 1.2 s is longer than one tick, so the loop has stopped before the next test begins.
			Thread.sleep(1200);
		}
	}

	/**
	 * The four values are cumulative byte totals; the service reads their growth per tick, and
	 * wifi is total minus mobile.
	 */
	private static void traffic(int mobileRx, int mobileTx, int totalRx, int totalTx) {
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
	}

	private void network(int type, boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Replaces the NetworkInfo that ConnectivityManager reports for this type, connected or
		// not.
		shadowOf(connectivityManager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	private void start() {
		controller = Robolectric.buildService(ShowSpeedService.class).create().startCommand(0, 1);
	}

	/** Starts the service and waits for its first tick, after which new traffic counts. */
	private void startAndAwaitFirstTick() throws InterruptedException {
		start();
		// Traffic set after this lands in a later tick's difference instead of being swallowed by
		// the baseline.
		await("a first tick", n -> n != null);
	}

	private String line(Notification n, int id) {
		return ((TextView) n.contentView.apply(app, null).findViewById(id)).getText().toString();
	}

	/** Waits up to four seconds (four ticks) for the posted notification, or its absence, to match. */
	private Notification await(String what, Predicate<Notification> match) throws InterruptedException {
		// 80 polls of 50 ms make the four seconds.
		for (int i = 0; i < 80; i++) {
			Notification n = shadowOf(notificationManager).getNotification(NOTI_ID);
			if (match.test(n))
				return n;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + what);
	}

	private Notification awaitFirstLine(String firstLine) throws InterruptedException {
		return await("notification shows \"" + firstLine + "\"", n -> n != null && line(n, R.id.textViewSpeed).equals(firstLine));
	}

	private String target(Notification n) {
		// The saved Intent behind the tap shows which activity the notification opens.
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private long[] today() {
		Cursor cursor = dbHelper.getThisDateRecords();
		cursor.moveToFirst();
		long[] row = { cursor.getLong(1), cursor.getLong(2) };
		cursor.close();
		return row;
	}

	@Test
	public void wifiTrafficIsRecordedAndShownWithTheConnectedNetwork() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, true);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("aa:aa:aa:aa:aa:aa");
		// -87 matches the connected scan result, not the stronger other access point.
		shadowOf(info).setRssi(-87);
		wifiManager.setWifiEnabled(true);
		shadowOf(wifiManager).setConnectionInfo(info);
		ScanResult other = new ScanResult();
		other.BSSID = "bb:bb:bb:bb:bb:bb";
		other.level = -40;
		ScanResult connected = new ScanResult();
		connected.BSSID = "aa:aa:aa:aa:aa:aa";
		connected.level = -87;
		shadowOf(wifiManager).setScanResults(Arrays.asList(other, connected));
		// The signal is 30% of the way from weakest to strongest, whatever the scan's own level in dBm.
		ShadowWifiManager.setSignalLevelInPercent(0.3f);
		startAndAwaitFirstTick();
		// 3000 bytes received and 1000 sent, all wifi since mobile stays at zero.
		traffic(0, 0, 3000, 1000);
		// 3000 / 1024 truncates to 2 KB/s; 1000 is under 1024 and stays in bytes.
		Notification n = awaitFirstLine("Down: 2 KB/s   Up: 1000 B/s  \"Home\" 30%");

		assertEquals(0, today()[0]);
		assertEquals(4000, today()[1]);
		// Wifi got 3000 + 1000 = 4000 bytes; 4000 / 1024 truncates to 3 KB.
		assertEquals("Mobile: 0  B   Wifi: 3 KB", line(n, R.id.textViewUsage));
		// The icon follows the combined 4000 bytes per second, 3 KB/s; the received bytes alone
		// would give 2.
		assertEquals(R.drawable.k3, n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), target(n));
	}

	@Test
	public void mobileTrafficShowsTotalSpeedAndWhatIsLeft() throws Exception {
		// With "updown" off, one "Speed" figure replaces Down and Up; the limit is 1 MB, 1048576
		// bytes.
		prefs.edit().putBoolean("updown", false).putString("cycle", "1").putString("limit", "1").commit();
		startAndAwaitFirstTick();
		traffic(1000, 500, 1000, 500);
		// 1500 bytes shows as 1 KB/s; left is 1048576 − 1500 = 1047076 bytes, 1022.5 KB, shown as
		// 1022 KB.
		awaitFirstLine("Speed: 1 KB/s   Left: 1022 KB");
		traffic(1000 + 2097152, 500, 1000 + 2097152, 500);
		// 2097152 bytes is 2.00 MB/s; mobile has now used 2098652 bytes, 1050076 over the limit,
		// shown as -1.00 MB.
		awaitFirstLine("Speed: 2.00 MB/s   Left: -1.00 MB");
		assertEquals(2098652, today()[0]);
		assertEquals(0, today()[1]);
	}

	/** Starts the service with a 1 MB limit already used up twice over, auto-disable on and the given connectivity service. */
	private void startAtUsedUpLimitWithForce(IConnectivityManager connectivityService) {
		prefs.edit().putString("cycle", "1").putString("limit", "1").putBoolean("force", true).commit();
		dbHelper.record(new Date(), 2 * 1024 * 1024, 0);
		// create() alone, so the connectivity service can be swapped before startCommand begins
		// the ticks that may turn the switch.
		controller = Robolectric.buildService(ShowSpeedService.class).create();
		// The field is set on the manager the service itself gets, so its reflective calls reach
		// the stub.
		ReflectionHelpers.setField(controller.get().getSystemService(Context.CONNECTIVITY_SERVICE), "mService", connectivityService);
		controller.startCommand(0, 1);
	}

	@Test
	public void usedUpLimitWithForceSwitchesMobileDataOff() throws Exception {
		ConnectivityService device = new ConnectivityService();
		startAtUsedUpLimitWithForce(device);

		// Counters never moved, so both speeds are zero; 2 MB used against 1 MB leaves -1.00 MB.
		Notification n = awaitFirstLine("Down: 0 B/s   Up: 0 B/s   Left: -1.00 MB");
		assertFalse(device.isMobileDataEnabled());
		// Once data is cut, a tap leads to the settings instead of the main screen.
		assertEquals(SettingsActivity.class.getName(), target(n));
	}

	@Test
	public void usedUpLimitWithForceKeepsMonitoringWhereThePlatformHasNoSwitch() throws Exception {
		// The stock Default implementation stands for a platform without the switch.
		startAtUsedUpLimitWithForce(new IConnectivityManager.Default());

		awaitFirstLine("Down: 0 B/s   Up: 0 B/s   Left: -1.00 MB");
		traffic(1024, 0, 1024, 0);
		// A new 1024 bytes showing as 1 KB/s proves the loop kept ticking after the attempt.
		awaitFirstLine("Down: 1 KB/s   Up: 0 B/s   Left: -1.00 MB");
	}

	@Test
	public void noConnectionShowOrCancelAndDestroy() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, false);
		// A device without a cellular radio has no mobile network at all.
		shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		start();

		assertEquals(R.drawable.k0, awaitFirstLine("No Connection").icon);

		// Turning "show" off cancels the notification while the service keeps running.
		prefs.edit().putBoolean("show", false).commit();
		awaitCancelled();
		network(ConnectivityManager.TYPE_MOBILE, false);
		prefs.edit().putBoolean("show", true).commit();
		awaitFirstLine("No Connection");
		prefs.edit().putBoolean("switch", false).commit();
		awaitCancelled();

		prefs.edit().putBoolean("switch", true).commit();
		awaitFirstLine("No Connection");
		controller.destroy();
		controller = null;
		// Destroying cancels the notification at once, with no wait.
		assertNull(shadowOf(notificationManager).getNotification(NOTI_ID));
		// The loop has ended: nothing is posted again.
		Thread.sleep(2500);
		assertNull(shadowOf(notificationManager).getNotification(NOTI_ID));
	}

	private void awaitCancelled() throws InterruptedException {
		await("cancel", n -> n == null);
	}

	@Test
	public void speedUsageAndIconBoundaries() {
		// Only created, never started, so no loop runs while the methods are called directly.
		ShowSpeedService service = Robolectric.buildService(ShowSpeedService.class).create().get();

		// 1023 bytes stays in bytes and 1024 becomes 1 KB; 1048575 is 1023.999 KB, truncated to
		// 1023, and 1048576 is 1.00 MB.
		assertEquals("Down: 1023 B/s   Up: 1 KB/s", call(service, "getFirstLine", 1023L, 1024L));
		assertEquals("Down: 1023 KB/s   Up: 1.00 MB/s", call(service, "getFirstLine", 1048575L, 1048576L));
		prefs.edit().putBoolean("updown", false).commit();
		// With "updown" off the two figures are summed: 1022 + 1 = 1023 B/s, 1023 + 1 = 1024 = 1
		// KB/s, 1048575 + 1 = 1 MB/s.
		assertEquals("Speed: 1023 B/s", call(service, "getFirstLine", 1022L, 1L));
		assertEquals("Speed: 1 KB/s", call(service, "getFirstLine", 1023L, 1L));
		assertEquals("Speed: 1.00 MB/s", call(service, "getFirstLine", 1048575L, 1L));

		// Usage pads bytes with two spaces; 1073741823 is one byte short of 1 GB, 1023.999 MB,
		// which rounds to "1024.00 MB".
		assertEquals("1023  B", call(service, "getUsage", 1023L));
		assertEquals("1 KB", call(service, "getUsage", 1024L));
		assertEquals("1023 KB", call(service, "getUsage", 1048575L));
		assertEquals("1.00 MB", call(service, "getUsage", 1048576L));
		assertEquals("1024.00 MB", call(service, "getUsage", 1073741823L));
		assertEquals("1.00 GB", call(service, "getUsage", 1073741824L));

		// KB/s below 1024 name "k" icons; 9.985 MB/s rounds to 9.99 and so takes the next,
		// one-decimal range; 99.85 rounds to 99.9, past the last one.
		assertEquals(R.drawable.k1023, icon(service, 1023));
		assertEquals(R.drawable.m1_00, icon(service, 1024));
		// 10224 / 1024 = 9.984, which rounds to 9.98.
		assertEquals(R.drawable.m9_98, icon(service, 10224));
		assertEquals(R.drawable.m10_0, icon(service, 10225));
		// 102246 / 1024 = 99.849, which rounds to 99.8.
		assertEquals(R.drawable.m99_8, icon(service, 102246));
		assertEquals(R.drawable.m9_99, icon(service, 102247));
	}

	private static String call(ShowSpeedService service, String method, long... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = ClassParameter.from(long.class, args[i]);
		return ReflectionHelpers.callInstanceMethod(service, method, params);
	}

	private int icon(ShowSpeedService service, long kbPerSecond) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
		// setIcon sets the small icon on the builder, which is read back from the built
		// Notification.
		ReflectionHelpers.callInstanceMethod(service, "setIcon", ClassParameter.from(NotificationCompat.Builder.class, builder),
				ClassParameter.from(long.class, kbPerSecond));
		return builder.build().icon;
	}
}
