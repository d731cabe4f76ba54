/*
 * Marks a field with the name of the database column it maps to; runtime retention keeps it
 * readable by reflection, alongside the class-level Table annotation.
 */
package com.galtenor.staticslio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段映射注解
 * 为类中对应字段添加此注解, 注解中声明该字段对应的列名
 * 参见注解 {@link com.galtenor.staticslio.annotation.Table}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
