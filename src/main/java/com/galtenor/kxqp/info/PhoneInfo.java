/*
 * Static helpers that read device and locale details: identifiers, brand, manufacturer, SIM
 * country and a language_country tag. Static flags steer identifier lookup: useMainPkg routes
 * getImei to DeviceIdHelper with a package name, and preferImei makes getAndroidId try
 * DeviceIdHelper before the system Android ID. The flags are plain static fields read at call
 * time, so set them before calling.
 */
package com.galtenor.kxqp.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class PhoneInfo {
    public static boolean mainPkgAvailable;
    public static boolean useMainPkg;
    public static String mainPkgName;
    public static boolean preferImei = true;

    public PhoneInfo() {
    }

    @SuppressLint({"MissingPermission"})
    private static String getDeviceIdCompat(Context context) {
        // The result stays "" only if an exception occurs before assignment; otherwise it can be
        // null when no id is available.
        String imei = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Below Android O the legacy device id is read; from O on the IMEI is tried first and
            // the MEID is used when that is null or empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = tm != null ? tm.getDeviceId() : null;
            } else {
                // tm is not null-checked on this branch; a NullPointerException here is caught
                // below and "" is returned.
                String deviceId = tm.getImei();
                if (deviceId == null || deviceId.length() == 0) {
                    deviceId = tm.getMeid();
                }

                imei = deviceId;
            }
        } catch (Exception e) {
            // Any exception, including SecurityException without the phone-state permission, is
            // printed and swallowed.
            e.printStackTrace();
        }

        return imei;
    }

    @SuppressLint({"MissingPermission"})
    public static String getImei(Context context) {
        String packageName;
        if (useMainPkg) {
            packageName = mainPkgName;
            // An empty mainPkgName falls back to a package name assembled from string fragments.
            if (TextUtils.isEmpty(mainPkgName)) {
                packageName = new StringBuilder().append("co").append("m.").append("exce").append("llian").append("ce.").append("du").append("al").append("aid").toString();
            }

            Log.d("PhoneInfo", "getIMEIFromMainApk: mainPkgName = " + packageName);
            return DeviceIdHelper.getImeiFromMainApk(context, packageName);
        } else {
            return getDeviceIdCompat(context);
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidId(Context context) {
        String androidId = null;
        if (context == null) {
            return androidId;
        } else if (preferImei) {
            androidId = DeviceIdHelper.getDeviceId(context);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }

            if (context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }

            return androidId;
        } else {
            if (context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }

            return androidId;
        }
    }

    public static String getBrand() {
        String result = "";

        try {
            result = Build.BRAND;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSimCountry(Context context) {
        // "phone" is the value of Context.TELEPHONY_SERVICE; a null SIM country becomes "".
        TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
        String isoCode = tm.getSimCountryIso();
        if (isoCode == null) {
            isoCode = "";
        }

        // Uppercases with the default locale, so "us" becomes "US".
        return isoCode.toUpperCase();
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String countryBoth = locale.toString();
        // Locale.toString() gives forms like "en_US", so the second segment is the country;
        // "en_US" yields "EN_US" and a bare "en" yields "EN_".
        String[] array = countryBoth.split("_");
        String countryStr = null;
        if (array != null && array.length >= 2) {
            countryStr = array[1];
        }

        if (language == null) {
            language = "";
        }

        if (countryStr == null) {
            countryStr = "";
        }

        return (language + "_" + countryStr).toUpperCase();
    }
}
