/*
 * Exposes fixed release metadata through static getters: a build date, version and project strings
 * built once when the class loads, and a constant build number.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);
	/**
	 * Returns the shared Date itself, so a caller that mutates it changes what later callers see.
	 */
	public static final Date getBuildDate()
	{
		return buildDate;
	}
	
	private static String version = Base64.getChars(-44 - -7, "irmpo");
	public static final String getVersion()
	{
		return version;
	}
	
	private static String project = Base64.getChars(1036/250, "");
	public static final String getProject()
	{
		return project;
	}
	
	public static final int getBuildNumber()
	{
		return 4570;
	}
}
