/*
 * Each public getter names one attribute and routes through getLong and getAttribute, so all four
 * share the same lookup and fallback path.
 */
package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the attributes of the platform's operating system MBean; each getter answers its default when
 * the attribute is not there (other JVMs, no permission).
 */
public class BootstrapOperatingSystemUtils
{
	public static final String OPERATINGSYSTEM_OBJECTNAME = "java.lang:type=OperatingSystem";

	private static Object getAttribute(MBeanServer mbs, String attributeName)
	{
		try
		{
			return mbs.getAttribute(new ObjectName(OPERATINGSYSTEM_OBJECTNAME), attributeName);
		}
		catch (Exception e)
		{
			// Any failure, including a missing attribute or a lookup error, becomes null, and
			// getLong then returns the default.
			return null;
		}
	}

	private static long getLong(MBeanServer mbs, String attributeName, long defaultValue)
	{
		Object value = getAttribute(mbs, attributeName);
		// Accepts any Number subtype, so an Integer attribute widens to long; null or a non-number
		// gives the default.
		return (value instanceof Number) ? ((Number)value).longValue() : defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mbs, int defaultValue)
	{
		// The int default widens to long for getLong, and the long result is cast back to int.
		return (int)getLong(mbs, "AvailableProcessors", defaultValue);
	}
}
