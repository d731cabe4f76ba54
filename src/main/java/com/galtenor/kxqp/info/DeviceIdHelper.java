/*
 * Reads the phone's IMEI through TelephonyManager and returns an empty string on any failure.
 * getImeiFromMainApk first checks that the named package is installed, and only then asks
 * getDeviceId.
 */
package com.galtenor.kxqp.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public final class DeviceIdHelper {

    /**
     * The phone's IMEI, or "" when there is none or the system refuses it.
     */
    @SuppressLint({"MissingPermission"})
    public static String getDeviceId(Context context) {
        try {
            // Any exception lands in the catch and yields "". This covers a SecurityException when
            // phone permission is missing, and a null manager.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The main package runs on this same phone, so its IMEI is this phone's; "" when that package
     * is not installed.
     */
    public static String getImeiFromMainApk(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, and the catch
            // turns that into "". The call serves only as an install check.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return "";
        }
        return getDeviceId(context);
    }
}
