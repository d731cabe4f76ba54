package com.example.changevoice.util2;

import android.util.Log;

/**
 * Logcat wrapper that prefixes each line with the caller's method name and file:line and splits
 * long messages into chunks of maxLength characters.
 */
public final class LogUtil {
    private static String tag;
    private static int maxLength;
    private static boolean enabled;

    static {
        enabled = true;
        tag = "LogUtil";
        maxLength = 4000;
    }

    public static void info(String message) {
        if (LogUtil.enabled) {
            final String[] caller = LogUtil.callerInfo();
            // message must not be null, since length() is called on it.
            final int length = message.length();
            int start = 0;
            int end = LogUtil.maxLength;
            // At most 100 chunks of 4000 characters. For example, 9000 characters log as 0-4000,
            // 4000-8000 and 8000-9000. Anything past 400,000 characters is not logged.
            for (int i = 0; i < 100; ++i) {
                if (length <= end) {
                    Log.i(LogUtil.tag, caller[1] + caller[2] + " --->> " + message.substring(start, length));
                    return;
                }
                Log.i(LogUtil.tag, caller[1] + caller[2] + " --->> " + message.substring(start, end));
                start = end;
                end += LogUtil.maxLength;
            }
        }
    }

    public static void infoWithTag(String logTag, String message) {
        if (LogUtil.enabled) {
            final String[] caller = LogUtil.callerInfo();
            final int length = message.length();
            int start = 0;
            int end = LogUtil.maxLength;
            for (int i = 0; i < 100; ++i) {
                if (length <= end) {
                    Log.i(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, length));
                    return;
                }
                Log.i(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, end));
                start = end;
                end += LogUtil.maxLength;
            }
        }
    }

    public static void debugWithTag(String logTag, String message) {
        if (LogUtil.enabled) {
            final String[] caller = LogUtil.callerInfo();
            final int length = message.length();
            int start = 0;
            int end = LogUtil.maxLength;
            for (int i = 0; i < 100; ++i) {
                if (length <= end) {
                    Log.d(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, length));
                    return;
                }
                Log.d(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, end));
                start = end;
                end += LogUtil.maxLength;
            }
        }
    }

    public static void errorWithTag(String logTag, String message) {
        if (LogUtil.enabled) {
            final String[] caller = LogUtil.callerInfo();
            final int length = message.length();
            int start = 0;
            int end = LogUtil.maxLength;
            for (int i = 0; i < 100; ++i) {
                if (length <= end) {
                    Log.e(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, length));
                    return;
                }
                Log.e(logTag, caller[1] + caller[2] + " --->> " + message.substring(start, end));
                start = end;
                end += LogUtil.maxLength;
            }
        }
    }

    /**
     * Index 4 is read as the caller. This holds only when a public log method calls this directly
     * and is itself called directly by the reporting code. An extra wrapper in between shifts the
     * frame.
     */
    private static String[] callerInfo() {
        final String[] array = {"", "", ""};
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Simple class name is the text after the last dot, so a.b.Foo gives Foo.
        array[0] = stackTrace[4].getClassName().substring(stackTrace[4].getClassName().lastIndexOf(".") + 1);
        array[1] = stackTrace[4].getMethodName();
        array[2] = "(" + stackTrace[4].getFileName() + ":" + stackTrace[4].getLineNumber() + ")";
        return array;
    }
}
