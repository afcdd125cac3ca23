/*
 * Creates a delegate by loading the named class reflectively and calling its no-argument
 * constructor, then init with the reader, the context and a null interface, so the delegate keeps
 * its own default interface. Any failure, such as an unknown class, an inaccessible constructor or
 * a class of the wrong type, is logged and null is returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory 
{
	private static final Class<VODTimedTextDelegateFactory> ownClass = VODTimedTextDelegateFactory.class; 

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String timedTextDelegateClassName)
	{		
		IVODTimedTextDelegate delegate = null;
		try
		{
			Class<?> aClass = Class.forName(timedTextDelegateClassName); 
			if(aClass == null)
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.getChars(94 + 28, "") + timedTextDelegateClassName);
			else
			{
				delegate = (IVODTimedTextDelegate)aClass.newInstance();
				if (delegate == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.getChars(110 + 12, "") + timedTextDelegateClassName);
				else 
				{
					delegate.init(mediaReader, ctx, null);
				}
			}
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.getChars(5 * 47, ""), ex);		
		}
		return delegate;
	}
}
