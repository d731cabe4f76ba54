/*
 * Looks up process and SIM details for the statistics library. getProcessName matches this process
 * id against the running processes, falling back to the application's default process name.
 * getImsi reads the subscriber id and turns any failure into "".
 */
package com.galtenor.staticslio.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.util.List;

public final class DeviceInfo {

    /**
     * The name of the process this runs in; the application's process name when the system lists
     * none for it.
     */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null. On newer Android it lists only the caller's own
        // processes, and those still include this one.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // The fallback gives the main process name even when the code runs in another process.
        return context.getApplicationInfo().processName;
    }

    /**
     * The SIM's subscriber id, or "" when there is none or the system refuses it.
     */
    @SuppressLint({"MissingPermission"})
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }
}
