package com.solvovan.datamonitor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.solvovan.datamonitor.MainActivity;
import com.solvovan.datamonitor.R;
import com.solvovan.datamonitor.SettingsActivity;
import com.solvovan.datamonitor.database.DBHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class ShowSpeedService extends Service {

    private static final int NOTI_ID = 190936;
    // The number of Wi-Fi signal levels, 0 to 100, so a level is its own percentage
    private static final int SIGNAL_LEVELS = 101;

    // The TrafficStats instance that used to calculate the bandwidth of wifi and mobile
    private TrafficStats trafficStats;
    // --- Bandwidth
    //
    private long lastWifiRx; // The total bytes received through Wifi since the device booted up
    private long lastWifiTx; // The total bytes sent through Wifi since the device booted up
    private long lastMobileRx; // The total bytes received through any mobile connection (moble data)
    private long lastMobileTx; // The total bytes sent through any mobile connection (mobile data)
    // The flag that determines whether the thread running or not
    private boolean running;
    // The background thread
    private Thread thread;
    // --- Notification
    //
    private NotificationManager notificationManager;
    private NotificationCompat.Builder noti; // The builder of notification of Compat version
    private ConnectivityManager connectivityManager; // To distinguish between Wifi and mobile data
    private SharedPreferences prefs; // The preference value
    private DBHelper dbHelper;
    private EasyTracker tracker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The thread is created once in onCreate and started here only if it isn't already
        // running.
        if (!thread.isAlive()) thread.start();
        tracker.send(MapBuilder.createEvent("Service", "Start Service", "Start", null).build());
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        tracker = EasyTracker.getInstance(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        dbHelper = new DBHelper(this);
        noti = new NotificationCompat.Builder(getApplicationContext());
        noti.setPriority(Notification.PRIORITY_MAX);
        running = true;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The baselines are read inside the thread, so the first delta is measured from
                // when the thread starts.
                trafficStats = new TrafficStats();

                // Use TrafficStats class to get user's network activity
                // Mobile is the activity that transmitted over either cellular, if the device has cellular radio
                // , or other radio networks that considered as cellular, such as USB or bluetooth tethering.
                // Wifi is all other network traffics besides mobile.
                lastWifiRx = trafficStats.getTotalRxBytes() - trafficStats.getMobileRxBytes();
                lastWifiTx = trafficStats.getTotalTxBytes() - trafficStats.getMobileTxBytes();
                lastMobileRx = trafficStats.getMobileRxBytes();
                lastMobileTx = trafficStats.getMobileTxBytes();

                while (running) {
                    // The preferences are read on every tick, so settings changes take effect
                    // within about a second.
                    boolean isMonitoring = prefs.getBoolean("switch", true);
                    boolean show = prefs.getBoolean("show", true);
                    String topText = "";
                    String botText = "";
                    // Set when the notification has been cancelled because there's no connection to show
                    boolean hidden = false;
                    // Wi-Fi is checked first, so when both networks are up, traffic is counted as
                    // Wi-Fi.
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) { // If Wifi is connected
                        // Wi-Fi is derived as total minus mobile. For example, 5,000,000 total
                        // bytes minus 3,000,000 mobile bytes gives 2,000,000 Wi-Fi bytes.
                        long nowWifiRX = trafficStats.getTotalRxBytes() - trafficStats.getMobileRxBytes();
                        long nowWifiTX = trafficStats.getTotalTxBytes() - trafficStats.getMobileTxBytes();
                        // The baselines only advance while this branch runs. The first delta after
                        // switching back to Wi-Fi covers all non-mobile traffic since the last
                        // Wi-Fi tick.
                        long deltaWifiRX = nowWifiRX - lastWifiRx;
                        long deltaWifiTX = nowWifiTX - lastWifiTx;
                        lastWifiRx = nowWifiRX;
                        lastWifiTx = nowWifiTX;
                        // Mobile bytes go in the second argument and Wi-Fi bytes in the third,
                        // matching the mobile branch below.
                        dbHelper.record(Calendar.getInstance().getTime(), 0, deltaWifiRX + deltaWifiTX);
                        if (isMonitoring) {
                            topText = getFirstLine(deltaWifiRX, deltaWifiTX);
                            botText = getSecondLine();
                            // Append SSID
                            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                            List<ScanResult> scanResults = wm.getScanResults();
                            for (ScanResult result : scanResults) {
                                // Only the scan entry for the connected access point appends the
                                // SSID. If no entry matches, the line has no SSID.
                                if (result.BSSID.equals(wm.getConnectionInfo().getBSSID())) {
                                    // Display Signal Strength as level 0 to SIGNAL_LEVELS - 1 and then make it percentage %.
                                    int signalLevel = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), SIGNAL_LEVELS);
                                    int signalPercent = 100 * signalLevel / (SIGNAL_LEVELS - 1);
                                    // Caps the shown percentage at 100.
                                    signalPercent = (signalPercent > 100)?100:signalPercent;
                                    topText += ("  " + wm.getConnectionInfo().getSSID() + " " + signalPercent + "%");
                                } // end if
                            } // end for (ScanResult result : scanResults)
                            // Integer KB per second. For example, 1536 + 512 bytes gives 2.
                            long bandwidth = (deltaWifiTX + deltaWifiRX) / 1024;
                            setIcon(noti, bandwidth);
                        }
                    }
                    // If have cellular radio network
                    else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                            && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
                        long nowMobileRx = trafficStats.getMobileRxBytes();
                        long nowMobileTx = trafficStats.getMobileTxBytes();
                        long deltaMobileRx = nowMobileRx - lastMobileRx;
                        long deltaMobileTx = nowMobileTx - lastMobileTx;
                        lastMobileRx = nowMobileRx;
                        lastMobileTx = nowMobileTx;
                        dbHelper.record(Calendar.getInstance().getTime(), deltaMobileRx + deltaMobileTx, 0);
                        // If monitoring is true
                        if (isMonitoring) {
                            topText = getFirstLine(deltaMobileRx, deltaMobileTx);
                            // Only display left while user wants
                            if (Long.parseLong(prefs.getString("limit", "0")) != 0) {
                                // Append first line
                                topText += (getFirstLineLeft());
                                // if left == 0 and disable-automatically feature is on, turn off mobile data
                                if (getLeft() <= 0 && prefs.getBoolean("force", false)) {
                                    // Switches mobile data off through reflection. The check runs
                                    // every tick while the remaining amount is at or below zero.
                                    setMobileDataEnabled(false);
                                }
                            }

                            botText = getSecondLine();

                            long bandwidth = (deltaMobileTx + deltaMobileRx) / 1024;
                            setIcon(noti, bandwidth);
                        } // end if
                    } // end if
                    else if (isMonitoring) { // No connected
                        if (!show) {
                            notificationManager.cancel(NOTI_ID);
                            hidden = true;
                        } else {
                            topText = "No Connection";
                            // Shown instead when auto-disable is on and the limit is used up.
                            if (prefs.getBoolean("force", false) && getLeft() <= 0) {
                                topText = "Forces Disable Mobile Data mode";
                            }
                            // Zero bandwidth picks the "k0" drawable.
                            setIcon(noti, 0);
                        }
                    } // end else

                    if (!hidden) {
                        if (isMonitoring) {
                            Intent resultIntent;

                            // When the app is on the force_disabled mode, go settings activity once clicking the notification
                            if (prefs.getBoolean("force", false)) {
                                resultIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                            } else {
                                resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                            }
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per
                            // target activity instead of making a new one each second.
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getActivity(
                                            getApplicationContext(),
                                            0,
                                            resultIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    );
                            noti.setContentIntent(resultPendingIntent);

                            Notification n = noti.build();
                            // Ongoing, so the user can't swipe the notification away.
                            n.flags |= Notification.FLAG_ONGOING_EVENT;
                            // Using a custom notification view
                            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                            remoteView.setTextViewText(R.id.textViewSpeed, topText);
                            remoteView.setTextViewText(R.id.textViewUsage, botText);
                            // The custom view is set after build() so the builder's default layout
                            // doesn't replace it.
                            n.contentView = remoteView;

                            // Reusing NOTI_ID updates the same notification in place.
                            notificationManager.notify(NOTI_ID, n);
                        } else if (!isMonitoring) {
                            notificationManager.cancel(NOTI_ID);
                        }
                    }

                    try {
                        // The one-second sleep makes each delta a bytes-per-second rate. An
                        // interrupt is only logged, and the loop ends only when running is false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } // end while(running)
                // A tick that was under way when onDestroy cancelled the notification may have
                // posted it again.
                notificationManager.cancel(NOTI_ID);
            } // end run()
        });

    } // end onCreate()


    /**
     * Reaches ConnectivityManager's private "mService" field and calls its
     * "setMobileDataEnabled(boolean)" method reflectively.
     * Where the platform lacks either, mobile data is left as it is.
     */
    private void setMobileDataEnabled(boolean enabled) {
        ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Class conmanClass = null;
        try {
            conmanClass = Class.forName(conman.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Field iConnectivityManagerField = null;
        try {
            iConnectivityManagerField = conmanClass.getDeclaredField("mService");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
        iConnectivityManagerField.setAccessible(true);
        Object iConnectivityManager = null;
        try {
            iConnectivityManager = iConnectivityManagerField.get(conman);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Class iConnectivityManagerClass = null;
        try {
            iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method setMobileDataEnabledMethod = null;
        try {
            setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        setMobileDataEnabledMethod.setAccessible(true);
        try {
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cancel notification and stop thread when the service is destroyed
        notificationManager.cancel(NOTI_ID);
        // The loop stops at its next check of running, after the current sleep.
        running = false;
        tracker.send(MapBuilder.createEvent("Service", "Stop Service", "Stop", null).build());
        this.stopSelf();
        super.onDestroy();
    }

    /**
     * Get first line of the notification's text
     *
     * @param deltaRx deltaWifiRX or deltaMobileRx
     * @param deltaTx deltaWifiTX or deltaMobileTX
     * @return the String of the text with proper format
     */
    private String getFirstLine(long deltaRx, long deltaTx) {
        String firstLine = "";
        if (prefs.getBoolean("updown", true)) {
            firstLine += "Down: ";
            // KB values are truncated, so 1536 bytes shows as "1 KB/s".
            if (deltaRx < 1024) {
                firstLine += String.format("%d B/s", deltaRx);
            } else if (deltaRx < 1024 * 1024) {
                firstLine += String.format("%d KB/s", deltaRx / 1024);
            } else {
                firstLine += String.format("%.2f MB/s", deltaRx / (1024.0 * 1024.0));
            }

            firstLine += "   Up: ";

            if (deltaTx < 1024) {
                firstLine += String.format("%d B/s", deltaTx);
            } else if (deltaTx < 1024 * 1024) {
                firstLine += String.format("%d KB/s", deltaTx / 1024);
            } else {
                firstLine += String.format("%.2f MB/s", deltaTx / (1024.0 * 1024.0));
            }
        } else {
            long sum = deltaRx + deltaTx;
            firstLine += "Speed: ";
            if (sum < 1024) {
                firstLine += String.format("%d B/s", sum);
            } else if (sum < 1024 * 1024) {
                firstLine += String.format("%d KB/s", sum / 1024);
            } else {
                firstLine += String.format("%.2f MB/s", sum / (1024.0 * 1024.0));
            }
        }
        return firstLine;
    }

    /**
     * Get the first line's left text
     *
     * @return the String of left text
     */
    private String getFirstLineLeft() {
        String firstLineLeft = "   Left: ";
        long left = getLeft();
        // Math.abs lets an over-limit negative value pick its unit by magnitude and keep its minus
        // sign, so -2048 shows "-2 KB". 1024 * 1024 * 1024 still fits in an int.
        if (Math.abs(left) < 1024) {
            firstLineLeft += String.format("%d B", left);
        } else if (Math.abs(left) < 1024 * 1024) {
            firstLineLeft += String.format("%d KB", left / 1024);
        } else if (Math.abs(left) < 1024 * 1024 * 1024) {
            firstLineLeft += String.format("%.2f MB", left / (1024.0 * 1024.0));
        } else {
            firstLineLeft += String.format("%.2f GB", left / (1024.0 * 1024.0 * 1024.0));
        }
        return firstLineLeft;
    }

    /**
     * Get the left value user can use in this cycle
     *
     * @return the left value
     */
    private long getLeft() {
        // The limit preference is in MB. For example, "500" gives 524,288,000 bytes, minus this
        // cycle's mobile usage. The result is negative once usage passes the limit. A non-numeric
        // "limit" or "cycle" string throws NumberFormatException.
        return Long.parseLong(prefs.getString("limit", "0")) * 1024 * 1024 - dbHelper.getMobileCycleUsage(Integer.parseInt(prefs.getString("cycle", "0")));
    }

    /**
     * Get the second line of the text in notification
     *
     * @return the String of text with proper format
     */
    private String getSecondLine() {
        Cursor cursor = dbHelper.getThisDateRecords();
        String usage;
        if (cursor != null) {
            cursor.moveToFirst();
            // Column 1 holds today's mobile bytes and column 2 today's Wi-Fi bytes, read from the
            // first row. A null cursor shows zero for both.
            long mobile = cursor.getLong(1);
            long wifi = cursor.getLong(2);
            cursor.close();
            usage = String.format("Mobile: %s   Wifi: %s", getUsage(mobile), getUsage(wifi));
        } else {
            usage = "Mobile: 0 B" + "   Wifi: 0 B";
        }
        return usage;
    }

    /**
     * Gets the string of the usage
     *
     * @param usage logs by bytes
     * @return usage depending on its value, in a pretty way.
     */
    private String getUsage(long usage) {
        String result = "";
        if (usage < 1024) { // Show in either bytes
            result += String.format("%d  B", usage);
        } else if (usage < 1024 * 1024) { // Or in kilobytes
            result += String.format("%d KB", usage / 1024);
        } else if (usage < 1024 * 1024 * 1024) { // Or in megabytes
            result += String.format("%.2f MB", usage / (1024.0 * 1024.0));
        } else { // Or in gigabytes if the unit of megabyte is too small
            result += String.format("%.2f GB", usage / (1024.0 * 1024.0 * 1024.0));
        }
        return result;
    }


    /**
     * Set the icon to notification, based on the sum bandwidth
     *
     * @param noti  the notification
     * @param input the sum bandwidth
     */
    private void setIcon(NotificationCompat.Builder noti, long input) {
        // String.format uses the default locale. Where the decimal separator is a comma,
        // parseDouble throws and the catch below falls back to "k0". The replace('.', '_') also
        // depends on a dot separator.
        try {
            // Picks a drawable by name. Below 1024 it is "k" plus the value, so 512 gives "k512".
            // Otherwise it is "m" plus the MB/s value with the dot turned into '_', so 2048 gives
            // "m2_00".
            if (input < 1024) {
                noti.setSmallIcon(
                        getApplicationContext().getResources().getIdentifier("k" + input, "drawable", getApplicationContext().getPackageName())
                );
            } else if (Double.parseDouble(String.format("%.2f", input / 1024.0)) < 9.99) {
                noti.setSmallIcon(
                        getApplicationContext().getResources().getIdentifier("m" + String.format("%.2f", input / 1024.0).replace('.', '_'), "drawable", getApplicationContext().getPackageName())
                );
            } else if (Double.parseDouble(String.format("%.1f", input / 1024.0)) < 99.9) {
                noti.setSmallIcon(
                        getApplicationContext().getResources().getIdentifier("m" + String.format("%.1f", input / 1024.0).replace('.', '_'), "drawable", getApplicationContext().getPackageName())
                );
            } else {
                noti.setSmallIcon(
                        getApplicationContext().getResources().getIdentifier("m9_99", "drawable", getApplicationContext().getPackageName())
                );
            }
        } catch (NumberFormatException e) {
            // Reached only when the formatted number can't be parsed back. The tracker event
            // records the raw input so the failing value can be seen.
            noti.setSmallIcon(getApplicationContext().getResources().getIdentifier("k0", "drawable", getApplicationContext().getPackageName()));
            tracker.send(MapBuilder.createEvent("Service", "NumberFormatException", "" + input, null).build());
        }
    }
}
