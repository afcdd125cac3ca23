package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime; every member has a default, so a bare annotation is valid.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSPathVariable
{
	String name() default "";

	String description() default "";

	/** The allowed values separated by commas, empty when any value goes. */
	String values() default "";
}
