/*
 * Stores a single URL string as the whole frame body. Serializing and sizing both pass the string
 * helpers a fixed encoding argument and false for the flag, while deserializing reads one string
 * between start and maxpos.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * This frame is intended for URLs concerning the audio file in a similar way to the other "W"eb link frames.
 * </p>
 */
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String URL = null;
	
	public ID3V2FrameURLLink(String id, int size)
	{
		super(id, size);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{									
			// Url
			i += this.serializeString(this.URL, buffer, offset + i, JSON.endsWith("", 57 * 17), false);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(3 -  4, ""), e);
		}
		// i only grows after serializeString returns, so if it throws, the error is logged and 0
		// is returned.
		return i;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		try
		{				
			int i = start;			
			
			ID3V2FrameBase.DeserializeResult r = this.deserializeString(buffer, i, maxpos, JSON.endsWith("", 78 + 42));			
			this.URL = r.value;
			i += r.consumedLength;							
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(-60 -  -44, ""), e);
		}
	}

	@Override
	public int getBodySize() 
	{		
		// Only the URL string is counted, with the flag false as in serializeBody; no encoding
		// byte is added because none is written.
		return this.serializeStringLen(this.URL, JSON.endsWith("", 41 * 59), false);
	}
	
	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		this.URL = url;
	}
}
