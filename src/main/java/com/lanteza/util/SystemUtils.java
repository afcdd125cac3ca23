package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * Read once at class load; later changes of the default are not seen.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** Seconds from 1 January 1900 (NTP era 0) to 1 January 1970. */
	private static final long NTP_OFFSET_SECONDS = 2208988800L;

	private static final String BOUNCY_CASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} in str by the value of name in variables, else the system property name, else the
	 * environment variable name; a name with none of them stays as it is.
	 */
	public static String expandEnvironmentVariables(String str, Map variables)
	{
		if (str == null)
			return null;
		StringBuilder ret = new StringBuilder(str.length());
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// An unclosed "${" ends the search; the rest is copied as it is.
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			Object value = variables == null ? null : variables.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(str, pos, start);
			// For example "${HOME}/x" with no such variable, property or environment entry stays
			// "${HOME}/x".
			ret.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		ret.append(str, pos, str.length());
		return ret.toString();
	}

	/**
	 * Milliseconds since 1970 as a 64-bit NTP timestamp: seconds since 1900 in the high 32 bits, the fraction of a
	 * second in the low 32 bits.
	 */
	public static long toNTPTime(long timeMillis)
	{
		long seconds = timeMillis / 1000 + NTP_OFFSET_SECONDS;
		// For example 1500 ms gives seconds 2208988801 and fraction (500 << 32) / 1000 =
		// 2147483648, half a second.
		long fraction = ((timeMillis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the Bouncy Castle security provider if it is not there yet; fails if its classes are not on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			Provider provider = (Provider)Class.forName(BOUNCY_CASTLE_PROVIDER).getDeclaredConstructor().newInstance();
			// The provider is created on each call but added only once per name; synchronized so
			// two callers do not both add it.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("security provider not available: " + BOUNCY_CASTLE_PROVIDER, e);
		}
	}
}
