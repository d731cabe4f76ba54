/*
 * Marks a field as part of a row's key through its primary flag; runtime retention keeps it
 * readable by reflection, and several fields in one class may carry it.
 */
package com.galtenor.staticslio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置是否为主键
 * 为类中字段添加此注解, 标记该字段为主键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean primary();
}
