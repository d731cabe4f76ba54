/*
 * Mutable pair of a result code and an untyped payload object.
 */
package com.galtenor.staticslio.bean;

/**
 * 结果包装类
 * 包含处理结果和执行内容
 */
public final class ResultHolder {
    public int code;
    public Object payload;
}
