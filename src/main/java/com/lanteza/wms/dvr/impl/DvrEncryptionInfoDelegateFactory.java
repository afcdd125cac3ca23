/*
 * Creates an encryption info delegate from a class name by reflection. It logs an error and
 * returns null when creation throws or the object is not a DvrBaseEncryptionInfoDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate instance = null;
		try
		{
			// Reflection failures of any kind land in the catch below, which logs the cause with
			// the class name.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class " + className + " is not a DvrBaseEncryptionInfoDelegate");
				return null;
			}
			instance = (DvrBaseEncryptionInfoDelegate) obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: cannot create " + className, e);
		}
		return instance;
	}
}
