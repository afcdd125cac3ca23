/*
 * Loads the class named at run time and returns it as a playlist request delegate. It returns null
 * and logs an error when the class cannot be loaded or instantiated, or is of another type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate instance = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A loadable class of the wrong type is rejected here, so the cast below cannot fail.
			if (!(obj instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: class " + className + " is not a DvrBasePlaylistRequestDelegate");
				return null;
			}
			instance = (DvrBasePlaylistRequestDelegate) obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: cannot create " + className, e);
		}
		return instance;
	}
}
