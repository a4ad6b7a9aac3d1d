/*
 * Runtime-retained method annotation with the same shape as Click: view ids defaulting to the
 * single value -1.
 */
package com.draroza.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LongClick
{
	int[] value() default { -1 };
}
