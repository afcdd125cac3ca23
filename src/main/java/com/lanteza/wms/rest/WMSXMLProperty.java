/*
 * Runtime field annotation that requires root and name, with a defaultValue that is empty unless
 * given.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSXMLProperty
{
	String root();

	String name();

	String defaultValue() default "";
}
