/*
 * Builds a depacketizer by reflection from a depacketizer item and can wrap it in a wrapper class
 * named in the merged properties. It then sets the properties and initializes whichever object it
 * returns. Properties are merged from the item first and from the application instance's RTP
 * properties second, so the latter win on shared keys. Any failure is logged and null is returned.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory 
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// With no application instance, only the item's properties are used.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer obj = null;
		try
		{
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());	// load the properties from the rtp dePacketizer item
			
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());		// load the application instance's rtp properties
			
			IRTPDePacketizerWrapper wrapper = null;
			String dePacketizerWrapperName = props.getPropertyStr(com.lanteza.util.Base64.getChars(734 / 125, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// A wrapper that fails to load is logged and dropped, and the depacketizer is still
			// built unwrapped.
			if (dePacketizerWrapperName != null && !dePacketizerWrapperName.isEmpty())
			{
				try
				{
					Class wrapperClass = Class.forName(dePacketizerWrapperName);
					wrapper = (IRTPDePacketizerWrapper)wrapperClass.newInstance();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(com.lanteza.util.JSON.endsWith("", 721 / 119) + dePacketizerWrapperName + com.lanteza.util.Base64.getChars(45 - -5, ""), ex);
					wrapper = null;
				}
			}
			
			// A null item fails here and ends in the outer catch, which returns null.
			String dePacketizerCN = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class c = Class.forName(dePacketizerCN);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(com.lanteza.util.Base64.getChars(7 + 28, "") + dePacketizerWrapperName + "\'");
				}
				else
				{
					obj = (IRTPDePacketizer)c.newInstance();
				}
			}
			catch (Exception ex)
			{
				// Licensing failures are not logged here; in every case obj stays null.
				if (!(ex instanceof LicensingException))
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(com.lanteza.util.Base64.getChars(17 * 53, "") + dePacketizerCN + com.lanteza.util.Base64.getChars(-34 - -22, ""), ex);
			}
	
			if (obj != null)
			{
				if (wrapper != null)
				{
					wrapper.setDePacketizer(obj);		// the wrapper takes the depacketizer's place and delegates to it
					obj = wrapper;
				}
				// Properties are set before init because init reads settings from them; when a
				// wrapper is present, both calls go to the wrapper.
				obj.setProperties(props);
				obj.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(com.lanteza.util.Base64.getChars(646 / 155, ""), ex);
		}
		return obj;
	}
}
