/*
 * Runtime-retained method annotation holding a list of view ids, which defaults to the single
 * value -1; viewId names a single id.
 */
package com.draroza.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Click
{
	int[] value() default { -1 };

	int viewId() default -1;
}
