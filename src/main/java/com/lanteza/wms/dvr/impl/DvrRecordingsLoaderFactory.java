/*
 * Creates a recordings loader by reflection from a class name and initializes it with the given
 * stream manager before returning it. The class needs a public no-argument constructor. Any
 * reflection failure is caught and logged, and the method then returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader loader = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			Object obj = clazz.newInstance();

			// An object that is not an IDvrRecordingsLoader is logged and replaced with null, so
			// the cast below succeeds and init is skipped.
			if (!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(15 + 97, "") + className + Base64.getChars(778/208, ""));
				obj = null;
			}

			loader = (IDvrRecordingsLoader) obj;

			if (loader != null)
				loader.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(731/105, ""), e);
		}

		return loader;
	}
}
