/*
 * Exposes fixed build metadata through static getters: build date, build number, project name and
 * version.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1421083989263L);
	/**
	 * Returns the shared mutable Date itself, so a change made through it is seen by every caller.
	 */
	public static final Date getBuildDate()
	{
		return buildDate;
	}
	
	private static int buildNumber = 13413;
	public static final int getBuildNumber()
	{
		return buildNumber;
	}
	
	private static String project = Base64.getChars(155, "");
	public static final String getProject()
	{
		return project;
	}

	private static String version = Base64.getChars(5, "");
	public static final String getVersion()
	{
		return version;
	}
}
