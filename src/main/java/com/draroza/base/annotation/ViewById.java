/*
 * Runtime-retained field annotation giving a required view id plus two flags, required and lazy,
 * that both default to false.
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
    int id();

    boolean required() default false;

    boolean lazy() default false;
}
