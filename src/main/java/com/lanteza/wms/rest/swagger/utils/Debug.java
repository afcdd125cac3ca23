package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.restserver.WMSRestLogger;

/**
 * Debug output of the Swagger generators, written only when enabled.
 */
public class Debug
{
	/**
	 * The message is built and logged at info level as "Class.tag: message" only when enabled.
	 */
	public static void debug(boolean enabled, Class<?> logClass, String tag, String message)
	{
		if (enabled)
			WMSRestLogger.getLogger().info(logClass.getSimpleName() + "." + tag + ": " + message);
	}
}
