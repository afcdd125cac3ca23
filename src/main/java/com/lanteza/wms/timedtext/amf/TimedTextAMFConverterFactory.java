/*
 * Creates a timed text AMF converter from a class name given at run time: the class is loaded by
 * reflection, built with its no-argument constructor, then given the context through init. Errors
 * are logged under this class's logger.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Factory class that loads and initializes a timed text AMF converter by class name.
 */
public class TimedTextAMFConverterFactory
{

	/**
	 * Logger category for every message from this factory.
	 */
	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterClass)
	{
		ITimedTextAMFConverter timedTextConverter = null;
		try
		{
			Class c = Class.forName(converterClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 59 * 21) + converterClass);
			}
			else
			{
				timedTextConverter = (ITimedTextAMFConverter) c.newInstance();
				if (timedTextConverter == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 25 - 13) + converterClass);
				else
					timedTextConverter.init(ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(795 / 148, ""), e);
		}
		// Callers must check for null, which is returned when loading or construction fails.
		return timedTextConverter;
	}

}
