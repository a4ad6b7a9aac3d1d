/*
 * Runtime-retained field annotation giving a view id, as id or value, plus two flags, required
 * and lazy, that both default to false.
 */
package com.draroza.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewById
{
    int id() default -1;

    int value() default -1;

    boolean required() default false;

    boolean lazy() default false;
}
