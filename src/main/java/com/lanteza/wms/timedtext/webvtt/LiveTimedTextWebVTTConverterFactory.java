/*
 * Creates a live WebVTT converter by reflection from a fully qualified class name, then calls init
 * on it with the supplied timed-text context. Any exception thrown along the way is logged, and
 * the method returns whatever has been assigned so far, which is null if instantiation failed.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> ownClass = LiveTimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext timedTextContext, String converterClass)
	{
		ITimedTextWebVTTConverter liveTimedTextWebVTTConverter = null;
		try
		{
			// Class.forName throws ClassNotFoundException for an unknown name, and the catch below
			// logs it.
			Class<?> clientClass = Class.forName(converterClass);
			if (clientClass == null)
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.getChars(58 - -60, "") + converterClass);
			else
			{
				// newInstance needs an accessible no-argument constructor. A class that is not an
				// ITimedTextWebVTTConverter fails this cast with ClassCastException, which is also
				// caught below.
				liveTimedTextWebVTTConverter = (ITimedTextWebVTTConverter)clientClass.newInstance();
				if (liveTimedTextWebVTTConverter == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.getChars(55 - -33, "") + converterClass);
				else
					liveTimedTextWebVTTConverter.init(timedTextContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 61 * 63), e);
		}
		
		// If init throws, the instance already assigned is still returned rather than null.
		return liveTimedTextWebVTTConverter;
	}
}
