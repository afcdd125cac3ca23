/*
 * Loads the class named by an item's base class, creates it through its no-argument constructor
 * and calls init with the item's name, the item and the context; any exception is logged and null
 * is returned.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory {

	private static final Class<LiveTimedTextProviderFactory> selfClass = LiveTimedTextProviderFactory.class;
	
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem item) {
		ILiveTimedTextProvider timedTextProvider = null;
		
		// create an instance of the item's base class
		// and initialize it with the item and context
		try {
			String name = item.getName();
			String baseClassStr = item.getBaseClass();
			
			Class<?> classType = Class.forName(baseClassStr);
			if (classType == null)
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.getChars(99, "") + baseClassStr);
			else {
				// Needs an accessible no-argument constructor. A class that does not implement
				// ILiveTimedTextProvider fails the cast here, and the catch below handles it.
				timedTextProvider = (ILiveTimedTextProvider)classType.newInstance();
				if (timedTextProvider == null)
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.getChars(334/62, "") + baseClassStr);
				else
					timedTextProvider.init(name, item, ctx);
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("", 40 + 2), ex);
		}

		return timedTextProvider;
	}
}
