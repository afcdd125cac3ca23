/*
 * Builds a VOD caption provider from a configuration item. It loads the class named by the item's
 * base class and creates it through its no-argument constructor. It then calls init with the
 * item's name, the item, the media reader and the context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	
	private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader,TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider provider = null;
		
		try
		{
			String providerName = item.getName();
			String providerBaseClass = item.getBaseClass();
			
			Class<?> providerClass = Class.forName(providerBaseClass);
			if (providerClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(22-(21),"") + providerBaseClass );
			}
			else
			{
				// The class needs an accessible no-argument constructor and must implement
				// IVODTimedTextProvider, or the exception lands in the catch below.
				provider = (IVODTimedTextProvider)providerClass.newInstance();
				if(provider == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",69+65) + providerBaseClass );
				}
				else
				{
					provider.init(providerName, item, mediaReader, ctx);
				}
			}

		}
		catch(Exception e)
		{
			// Errors are logged with their stack trace, and provider is returned as it stood, null
			// if loading or construction failed.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(82+40,""), e);
		}
		
		return provider;
	}
}
