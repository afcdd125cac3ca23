/*
 * Creates a UTC delegate from a configured class name by reflection. It returns null, after
 * logging, when the class cannot be loaded or instantiated or does not implement
 * IDvrChunkUtcDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		IDvrChunkUtcDelegate instance = null;
		try
		{
			// Needs a public no-argument constructor; any failure here is caught below and logged,
			// and the instance stays null.
			Object obj = Class.forName(className).newInstance();
			// A class that loads fine but has the wrong type gets its own error message instead of
			// a cast failure.
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class " + className + " is not a IDvrChunkUtcDelegate");
				return null;
			}
			instance = (IDvrChunkUtcDelegate) obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: cannot create " + className, e);
		}
		return instance;
	}
}
