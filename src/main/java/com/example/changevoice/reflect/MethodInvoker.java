/*
 * Wraps a reflected Method and calls it with a null receiver, casting the result to R; any
 * exception makes it return null.
 */
package com.example.changevoice.reflect;

import java.lang.reflect.Method;

/**
 * 方法调用器
 * <p>调用类方法</p>
 */

public final class MethodInvoker<R> {

    private Method method;

    /**
     * 调用静态方法,失败时返回null
     */
    public final R invoke(Object[] params){
        R result = null;
        try {
            result = (R) method.invoke(null,params);
            return result;
        } catch (Exception localException) {
            return result;
        }
    }
}
