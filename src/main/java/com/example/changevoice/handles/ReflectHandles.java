/*
 * Holds four public static MethodInvoker<Integer> slots, named for rate, channel, format and mode,
 * and a private class field.
 */
package com.example.changevoice.handles;

import com.example.changevoice.reflect.MethodInvoker;

public final class ReflectHandles {
    private static Class holderClass;

    public static MethodInvoker<Integer> rateHandle;

    public static MethodInvoker<Integer> channelHandle;

    public static MethodInvoker<Integer> formatHandle;

    public static MethodInvoker<Integer> modeHandle;
}
