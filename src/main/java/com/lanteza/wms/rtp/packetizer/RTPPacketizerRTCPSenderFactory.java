/*
 * Creates the RTCP sender for a packetizer. When the application's RTP properties name a class,
 * that class is loaded by reflection and built with its no-argument constructor; otherwise
 * RTPPacketizerRTCPSender is used. The sender is then initialized with the application, session
 * and packetizer. A named class that cannot be loaded, built or cast leaves the result null and
 * logs a warning with its name, while other exceptions are logged and the sender built so far is
 * returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	static public IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender sender = null;
		try
		{
			String senderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.getChars(836/186, ""),null);
			if(senderClassName!=null)
			{
				try
				{
					Class senderClass = Class.forName(senderClassName);
					if (senderClass != null)
						sender = (IRTPPacketizerRTCPSender) senderClass.newInstance();
				}
				catch(Exception e)
				{}
			}
			else
			{
				sender = new RTPPacketizerRTCPSender();
			}

			if (sender != null)
				sender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.getChars(7*7, "")+senderClassName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.endsWith("", (36-23)),e);
		}

		return sender;
	}
}
