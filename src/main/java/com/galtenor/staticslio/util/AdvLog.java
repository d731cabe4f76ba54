/*
 * A static logger plus small helpers used by the library's beans. Logging does nothing unless
 * enabled is true. When it is, each line goes to logcat and, if logFile is set, is appended to
 * that file under a lock. The device helpers read the StatisticsManager singleton through
 * getInstance(null), so they return null or "" until the library has been created with a context.
 */
package com.galtenor.staticslio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galtenor.staticslio.StatisticsManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * The library's log, written to logcat while enabled and, with a file set, appended to it too;
 * also the helpers the library's data classes share.
 */
public final class AdvLog {
    private static final String TAG = "staticslio";
    /**
     * Plain static fields set by StatisticsManager.enableLog and saveToFile. There is no
     * synchronization, so another thread may see a change late.
     */
    public static boolean enabled;
    public static File logFile;

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
            writeToFile(tag + ": " + msg);
        }
    }

    public static void error(Throwable e) {
        if (enabled) {
            Log.e(TAG, "error", e);
            writeToFile(TAG + ": " + Log.getStackTraceString(e));
        }
    }

    /**
     * synchronized, so lines from the DataManager thread and from caller threads do not interleave
     * in the file. The file is opened in append mode and closed after each line.
     */
    private static synchronized void writeToFile(String line) {
        if (logFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // A failed write goes only to logcat, so a bad log file never breaks the caller.
            Log.e(TAG, "writeToFile", e);
        }
    }

    /**
     * The application's manifest meta-data of that name, or null.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Numeric meta-data comes back as a number object and is turned into text, so 5 gives
            // "5".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The "imei" common info given to the library, or null.
     */
    public static String getImei() {
        // Passing null never creates the singleton; it only reads an existing one.
        StatisticsManager manager = StatisticsManager.getInstance(null);
        return manager == null ? null : manager.getCommonInfo("imei");
    }

    public static String getUa() {
        return Build.MODEL;
    }

    /**
     * The network operator (MCC and MNC), or "" before the library has started.
     */
    public static String getMnc() {
        StatisticsManager manager = StatisticsManager.getInstance(null);
        if (manager == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) manager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator can return an empty string when no network is registered.
        return tm == null ? "" : tm.getNetworkOperator();
    }

    /**
     * Ids use all 32 bits, so they are written unsigned: 0x80000000 gives 2147483648.
     */
    public static String formatId(int id) {
        return Integer.toUnsignedString(id);
    }

    /**
     * The last fields of an upload line: the package and its version name.
     */
    public static String getLogSuffix(Context context) {
        // If the lookup fails, the version stays "" and the suffix ends in "||". A versionName
        // that is itself null prints as "null".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            error(e);
        }
        return context.getPackageName() + "||" + version;
    }

    /**
     * False for null and "null", and for text that does not parse as the field's number or boolean
     * type.
     */
    public static boolean isValidValue(String value, Class<?> type) {
        if (value == null || value.equals("null")) {
            return false;
        }
        try {
            // Types other than int, long, float and boolean accept any text except null and
            // "null", so a String field accepts "abc".
            if (type == int.class) {
                Integer.parseInt(value);
            } else if (type == long.class) {
                Long.parseLong(value);
            } else if (type == float.class) {
                Float.parseFloat(value);
            } else if (type == boolean.class) {
                // Booleans are checked by their text rather than parsed, since parseBoolean never
                // fails: "TRUE" passes and "yes" fails.
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Each element goes through String.valueOf, so a null element becomes the text "null".
     */
    public static String[] toArray(List list) {
        String[] array = new String[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.valueOf(list.get(i));
        }
        return array;
    }
}
