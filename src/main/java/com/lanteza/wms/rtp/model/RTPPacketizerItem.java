/*
 * Describes one packetizer registration (content type, codec id, class name) and creates a
 * configured instance on each request. getInstance loads the class by name and instantiates it
 * reflectively. It then looks up an optional SDP payload type id in the application's RTP
 * properties, under a key built from a content-type prefix, the codec name and a suffix, and
 * finally calls init. Any failure is logged, and the result is then null or a packetizer that was
 * created but not fully set up.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance applicationInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		
		try
		{
			Class<?> clazz = Class.forName(className);
			if (clazz != null)
			{
				packetizer = (IRTPPacketizer)clazz.newInstance();
				String typeIDKey = Base64.getChars(37 * 39, "");
				String codecName = Base64.getChars(-17 + 88, "");
				
				// Content type 8 resolves the codec id through the audio name table, 9 through the
				// video table, and anything else through the stream codec table with the default
				// prefix. For example, contentType 9 combines the video prefix with
				// videoCodecToString(codecId).
				switch(contentType)
				{
					case 8:
					{
						typeIDKey = Base64.getChars(35 * 17, "");
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					}
					case 9:
					{
						typeIDKey = Base64.getChars(-54 - 10, "");
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					}
					default:
					{
						codecName = FLVUtils.streamCodecToString(codecId);
						break;
					}
				}
				
				int typeId = applicationInstance.getRTPProperties().getPropertyInt(typeIDKey + codecName + JSON.endsWith("", 1230 / 231), -1);
				// The property defaults to -1 and only positive values are applied, so when the
				// property is absent or zero the packetizer keeps its own type id.
				if (typeId > 0)
					packetizer.setSDPTypeId(typeId);
				
				packetizer.init(applicationInstance,rtpSession);
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.getChars(23 * 17, ""), e);
		}

		return packetizer;
	}
	
	public int getCodecId() 
	{
		return codecId;
	}


	public void setCodecId(int codecId) 
	{
		this.codecId = codecId;
	}


	public int getContentType() 
	{
		return contentType;
	}

	public void setContentType(int contentType) 
	{
		this.contentType = contentType;
	}
}
