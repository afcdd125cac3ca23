/*
 * Loads a live timed text AMF converter from a class name given at run time, builds it with the
 * no-argument constructor and passes it the timed text context through init. Failures are logged,
 * not thrown.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Factory class that loads and initializes a live timed text AMF converter by class name.
 */
public class LiveTimedTextAMFConverterFactory
{

	private static final Class<LiveTimedTextAMFConverterFactory> logClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterClass)
	{
		ITimedTextAMFConverter timedTextConverter = null;
		try
		{
			Class c = Class.forName(converterClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(13 * 47, "") + converterClass);
			}
			else
			{
				timedTextConverter = (ITimedTextAMFConverter) c.newInstance();
				if (timedTextConverter == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(9 + 105, "") + converterClass);
				else
					timedTextConverter.init(ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 621 / 128), e);
		}
		// Null if the class could not be loaded or constructed; if init throws, the partly
		// initialized converter is still returned.
		return timedTextConverter;
	}

}
