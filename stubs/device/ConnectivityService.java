/*
 * Stand-in for the device's connectivity service, which is not rebuilt here. It only keeps the
 * mobile data switch that ShowSpeedService turns through ConnectivityManager's "mService" field
 * by reflection. A run or test puts it into that field.
 */
package device;

import android.net.IConnectivityManager;

public class ConnectivityService extends IConnectivityManager.Default {

    private boolean mobileDataEnabled = true;

    public void setMobileDataEnabled(boolean enabled) {
        mobileDataEnabled = enabled;
    }

    public boolean isMobileDataEnabled() {
        return mobileDataEnabled;
    }
}
