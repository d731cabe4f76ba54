package com.galtenor.kxqp.logging;

import android.util.Log;

/**
 * 调试日志：仅在显式打开 {@link #enabled} 时写入 Android 日志，消息为 null 时输出 "null"。
 */
public final class DebugLog {

    /** 默认关闭 */
    public static boolean enabled = false;

    /**
     * Writes at info level, and only while enabled is true.
     */
    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg == null ? "null" : msg);
        }
    }

    /**
     * Same guard as info, at debug level.
     */
    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg == null ? "null" : msg);
        }
    }
}
